/*
 * The outcome of an API call: a possibly null value, or the exception that ended it.
 */
package com.tormelin.ereader.core.business.http

sealed class RequestResult<out T> {
    data class Success<T>(val value: T?) : RequestResult<T>()
    data class Error(val exception: Throwable?) : RequestResult<Nothing>()
}

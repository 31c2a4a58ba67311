package com.tormelin.ereader.base

/**
 * What a page's load brought: still loading, its data, or an error.
 */
sealed class ViewResult<out T> {
    object Loading : ViewResult<Nothing>()

    data class Success<T>(val data: T?, val message: String? = null) : ViewResult<T>()

    data class Error(val error: Throwable?) : ViewResult<Nothing>()
}

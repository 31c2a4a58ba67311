package com.tormelin.component.httpbiz

/**
 * The server's envelope: code 0 is success, any other code is a business error described by msg.
 */
data class CDHttpRespData<T>(
    val code: Int = 0,
    val msg: String? = null,
    val data: T? = null,
)

/**
 * Marks a service method whose envelope is checked: a non-zero code throws CDHttpException.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class CDResponseAnnotation

class CDHttpException(val errorCode: Int, override val message: String?) : Exception(message)

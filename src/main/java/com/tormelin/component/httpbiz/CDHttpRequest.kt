package com.tormelin.component.httpbiz

import com.google.gson.Gson
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Type
import java.net.Proxy

/**
 * The app's HTTP client: Retrofit over OkHttp against one base URL. Set it up with init and the
 * setters, then create the API services; the client is built at the first create.
 */
object CDHttpRequest {

    private var baseUrl = ""
    private val interceptors = ArrayList<Interceptor>()
    private var eventListenerFactory: EventListener.Factory? = null
    private var enableProxy = false
    private var retrofit: Retrofit? = null

    /**
     * debug is accepted for the callers' sake; calls are traced through the event listener instead.
     * Synchronized with create, so a client being built for the old address can't outlive the change.
     */
    @Suppress("UNUSED_PARAMETER")
    @Synchronized
    fun init(baseUrl: String, debug: Boolean) {
        this.baseUrl = baseUrl
        retrofit = null
    }

    fun addInterceptor(interceptor: Interceptor) {
        interceptors.add(interceptor)
        retrofit = null
    }

    fun setEventListenerFactory(factory: EventListener.Factory) {
        eventListenerFactory = factory
        retrofit = null
    }

    /**
     * Without the proxy flag, requests go direct and ignore any system proxy.
     */
    fun setEnableProxy(enable: Boolean) {
        enableProxy = enable
        retrofit = null
    }

    @Synchronized
    fun <T> create(service: Class<T>): T {
        val current = retrofit ?: Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(buildClient())
            .addConverterFactory(EnvelopeCheckFactory)
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()
            .also { retrofit = it }
        return current.create(service)
    }

    private fun buildClient(): OkHttpClient = OkHttpClient.Builder().apply {
        interceptors.forEach { addInterceptor(it) }
        eventListenerFactory?.let { eventListenerFactory(it) }
        if (!enableProxy) proxy(Proxy.NO_PROXY)
    }.build()

    /**
     * For methods marked with CDResponseAnnotation, turns an envelope with a non-zero code into a
     * CDHttpException.
     */
    private object EnvelopeCheckFactory : Converter.Factory() {
        override fun responseBodyConverter(
            type: Type,
            annotations: Array<out Annotation>,
            retrofit: Retrofit
        ): Converter<ResponseBody, *>? {
            if (annotations.none { it is CDResponseAnnotation }) return null
            val next = retrofit.nextResponseBodyConverter<Any?>(this, type, annotations)
            return Converter<ResponseBody, Any?> { body ->
                val value = next.convert(body)
                if (value is CDHttpRespData<*> && value.code != 0) {
                    throw CDHttpException(value.code, value.msg)
                }
                value
            }
        }
    }
}

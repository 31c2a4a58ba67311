/*
 * Copies the app's identity, language and session values from CDComponent.configs into headers on
 * every request that passes through OkHttp, then forwards the rebuilt request.
 */
package com.tormelin.ereader.http

import com.tormelin.component.core.CDComponent
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the common headers: app, version, language and user session.
 */
class CDHttpHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Read again on each call, so a value changed in configs reaches the next request.
        val configs = CDComponent.configs
        // header() replaces any header of the same name instead of adding a second one.
        val request = chain.request().newBuilder()
            .header("appId", configs.appId.toString())
            .header("appKey", configs.appKey)
            .header("productX", configs.productX)
            .header("coreVersion", configs.coreVersion)
            .header("langId", configs.langId.toString())
            .header("channel", configs.channel)
            .header("guid", configs.guid)
            .header("sid", configs.sid)
            .header("protocolVersion", configs.serverProtocolVersion)
            .build()
        return chain.proceed(request)
    }
}

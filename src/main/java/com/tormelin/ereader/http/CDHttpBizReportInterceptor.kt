/*
 * Passes each request on unchanged and, for a non-2xx response, sends an appError event before
 * returning the response.
 */
package com.tormelin.ereader.http

import com.tormelin.ereader.core.business.SensorsDataHelper
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Reports requests that fail at the HTTP level to analytics.
 */
class CDHttpBizReportInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (!response.isSuccessful) {
            // A 404 on /v1/books is sent with code "404" and a message that starts "/v1/books:
            // 404". A request that throws, e.g. with no network, sends no event.
            SensorsDataHelper.trackError(
                "HttpError",
                "${request.url.encodedPath}: ${response.code} ${response.message}",
                response.code.toString(), "", "", hashMapOf()
            )
        }
        return response
    }
}

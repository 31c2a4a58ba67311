/*
 * Wraps four common server calls. Each sends a JSON body built by ReaderHttpRequest.jsonBody
 * through httpExecute and returns its result; only getDefaultDeepLink puts a field, isFirst, in
 * the body.
 */
package com.tormelin.ereader.repository

import com.tormelin.component.httpbiz.CDHttpRequest
import com.tormelin.ereader.core.business.http.ReaderHttpRequest
import com.tormelin.ereader.repository.httpapi.AppCommonApiService

object AppCommonRepository {

    /**
     * Calls CDHttpRequest.create on every access instead of keeping a service.
     */
    private val api get() = CDHttpRequest.create(AppCommonApiService::class.java)

    suspend fun getMainBottomTabPage() =
        ReaderHttpRequest.httpExecute { api.getMainBottomTabPage(ReaderHttpRequest.jsonBody()) }

    suspend fun getReadBackgroundList() =
        ReaderHttpRequest.httpExecute { api.getReadBackgroundList(ReaderHttpRequest.jsonBody()) }

    suspend fun getServerConfig() =
        ReaderHttpRequest.httpExecute { api.getServerConfig(ReaderHttpRequest.jsonBody()) }

    suspend fun getDefaultDeepLink(isFirst: Boolean) =
        ReaderHttpRequest.httpExecute { api.getDefaultDeepLink(ReaderHttpRequest.jsonBody(mapOf("isFirst" to isFirst))) }
}

package com.tormelin.ereader.repository

import com.tormelin.component.httpbiz.CDHttpRequest
import com.tormelin.ereader.core.business.http.ReaderHttpRequest
import com.tormelin.ereader.repository.httpapi.BookstoreApiService

object BookstoreRepository {

    private val api get() = CDHttpRequest.create(BookstoreApiService::class.java)

    suspend fun getServerTabList() =
        ReaderHttpRequest.httpExecute { api.getBookstoreServerTabList(ReaderHttpRequest.jsonBody()) }

    suspend fun getRefreshPage(schemeId: Int) =
        ReaderHttpRequest.httpExecute { api.getBookstoreRefresh(ReaderHttpRequest.jsonBody(mapOf("schemeId" to schemeId))) }
}

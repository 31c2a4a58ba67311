package com.tormelin.ereader.repository

import com.tormelin.component.httpbiz.CDHttpRequest
import com.tormelin.ereader.core.business.http.ReaderHttpRequest
import com.tormelin.ereader.repository.httpapi.BookstoreApiService

/**
 * The bookstore's server calls: its tabs, the realtime refresh, a channel's cards, the category page and the
 * rank page, each for the channel id the tab gives (tmpChannelId in the query, channelId in the body).
 */
object BookstoreRepository {

    private val api get() = CDHttpRequest.create(BookstoreApiService::class.java)

    suspend fun getServerTabList() =
        ReaderHttpRequest.httpExecute { api.getBookstoreServerTabList(ReaderHttpRequest.jsonBody()) }

    suspend fun getRefreshPage(schemeId: Int) =
        ReaderHttpRequest.httpExecute { api.getBookstoreRefresh(ReaderHttpRequest.jsonBody(mapOf("schemeId" to schemeId))) }

    suspend fun getChannel(channelId: String, schemeId: Int, extData: String?) =
        ReaderHttpRequest.httpExecute {
            api.getBookstoreChannel(
                ReaderHttpRequest.jsonBody(mapOf("channelId" to channelId, "schemeId" to schemeId, "extData" to extData)),
                channelId
            )
        }

    suspend fun getCategoryList(channelId: String) =
        ReaderHttpRequest.httpExecute {
            api.getBookstoreCategoryList(ReaderHttpRequest.jsonBody(mapOf("channelId" to channelId)), channelId)
        }

    suspend fun getRank(channelId: String) =
        ReaderHttpRequest.httpExecute {
            api.getBookstoreRank(ReaderHttpRequest.jsonBody(mapOf("channelId" to channelId)), channelId)
        }
}

/*
 * Wraps the two ReadPageAdApiService endpoints: each builds a JSON body holding the book id, plus
 * the position for the reward, and runs the call through ReaderHttpRequest.httpExecute.
 */
package com.tormelin.ereader.repository

import com.tormelin.component.httpbiz.CDHttpRequest
import com.tormelin.ereader.core.business.http.ReaderHttpRequest
import com.tormelin.ereader.repository.httpapi.ReadPageAdApiService

/**
 * The reader's ad and task calls.
 */
object ReadPageAdRepository {

    /**
     * A getter, so the service is created on each access.
     */
    private val api get() = CDHttpRequest.create(ReadPageAdApiService::class.java)

    suspend fun getReadPageAdInfo(bookId: String) =
        ReaderHttpRequest.httpExecute { api.getReadPageAdInfo(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId))) }

    suspend fun receiveWatchAdReward(bookId: String, position: String) =
        ReaderHttpRequest.httpExecute {
            api.receiveWatchAdReward(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId, "position" to position)))
        }
}

package com.tormelin.ereader.repository.httpapi

import com.tormelin.component.httpbiz.CDHttpRespData
import com.tormelin.component.httpbiz.CDResponseAnnotation
import com.tormelin.ereader.model.ReadPageAdInfo
import com.tormelin.ereader.model.ReceiveTaskPointRewardExtraAd
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The reader's ads and tasks: what a book's reader shows, and the reward of a watched ad.
 */
interface ReadPageAdApiService {

    @CDResponseAnnotation
    @POST("c3/v1/book/getReadPageAdInfo")
    suspend fun getReadPageAdInfo(@Body body: RequestBody): CDHttpRespData<ReadPageAdInfo>

    @CDResponseAnnotation
    @POST("c3/v1/task/receiveWatchAdReward")
    suspend fun receiveWatchAdReward(@Body body: RequestBody): CDHttpRespData<ReceiveTaskPointRewardExtraAd>
}

/*
 * Declares the bookstore channel, category, rank and book-list calls as Retrofit suspend POST
 * functions returning CDHttpRespData. Three of them, category, channel details and rank, also take
 * a tmpChannelId. That value travels in the URL query while the other fields go in the
 * caller-built RequestBody.
 */
package com.tormelin.ereader.repository.httpapi

import com.tormelin.component.httpbiz.CDHttpRespData
import com.tormelin.component.httpbiz.CDResponseAnnotation
import com.tormelin.ereader.model.BookstoreCategoryListPage
import com.tormelin.ereader.model.BookstoreChannelPage
import com.tormelin.ereader.model.BookstoreRankPage
import com.tormelin.ereader.model.BookstoreRefreshPage
import com.tormelin.ereader.model.BookstoreServerTabListPage
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface BookstoreApiService {

    @CDResponseAnnotation
    @POST("c3/v1/bookStore/getChannelList")
    suspend fun getBookstoreServerTabList(@Body body: RequestBody): CDHttpRespData<BookstoreServerTabListPage>

    /**
     * Retrofit URL-encodes tmpChannelId and appends it to the query string; for example, a value
     * of 12 gives c3/v1/bookstore/category?tmpChannelId=12. The parameter is non-null, so it is
     * sent on every call.
     */
    @CDResponseAnnotation
    @POST("c3/v1/bookstore/category")
    suspend fun getBookstoreCategoryList(
        @Body body: RequestBody,
        @Query("tmpChannelId") tmpChannelId: String
    ): CDHttpRespData<BookstoreCategoryListPage>

    /**
     * As with the category call, the channel id goes into the query, not the body.
     */
    @CDResponseAnnotation
    @POST("c3/v1/bookStore/getChannelDetails")
    suspend fun getBookstoreChannel(
        @Body body: RequestBody,
        @Query("tmpChannelId") tmpChannelId: String
    ): CDHttpRespData<BookstoreChannelPage>

    @CDResponseAnnotation
    @POST("c3/v1/bookstore/rank")
    suspend fun getBookstoreRank(
        @Body body: RequestBody,
        @Query("tmpChannelId") tmpChannelId: String
    ): CDHttpRespData<BookstoreRankPage>

    @CDResponseAnnotation
    @POST("c3/v1/bookStore/collectAlert")
    suspend fun collectBookstoreAlert(@Body body: RequestBody): CDHttpRespData<Unit>

    /**
     * The response parses into BookstoreChannelPage, the same model as getBookstoreChannel, but
     * this call takes no tmpChannelId.
     */
    @CDResponseAnnotation
    @POST("c3/v1/bookStore/endChapterList")
    suspend fun getBookstoreEndChapterList(@Body body: RequestBody): CDHttpRespData<BookstoreChannelPage>

    @CDResponseAnnotation
    @POST("c3/v1/bookStore/getBookLists")
    suspend fun getBookstoreRefresh(@Body body: RequestBody): CDHttpRespData<BookstoreRefreshPage>
}

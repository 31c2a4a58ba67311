/*
 * Declares the bookshelf list, corner-mark, add, delete and recommendation calls as Retrofit
 * suspend POST functions. Each one sends a caller-built RequestBody unchanged and returns
 * CDHttpRespData typed by its model.
 */
package com.tormelin.ereader.repository.httpapi

import com.tormelin.component.httpbiz.CDHttpRespData
import com.tormelin.component.httpbiz.CDResponseAnnotation
import com.tormelin.ereader.model.BookshelfBottomRecommendPage
import com.tormelin.ereader.model.BookshelfPage
import com.tormelin.ereader.model.BookshelfTopRecommendPage
import com.tormelin.ereader.model.BookshelfWatchAdTaskPage
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

interface BookshelfApiService {

    @CDResponseAnnotation
    @POST("c3/v1/bookshelf/index")
    suspend fun getBookshelf(@Body body: RequestBody): CDHttpRespData<BookshelfPage>

    /**
     * setCornerMark, addBookshelfBook and deleteBookshelfBook declare Any? as their payload. A
     * successful call therefore returns no typed model, and only the CDHttpRespData wrapper
     * carries typed information.
     */
    @CDResponseAnnotation
    @POST("c3/v1/bookshelf/setCornerMark")
    suspend fun setCornerMark(@Body body: RequestBody): CDHttpRespData<Any?>

    /**
     * The top and bottom recommendations use separate paths, getBookShelfTopImg and
     * getYouMayLikeBookList, and parse into separate models.
     */
    @CDResponseAnnotation
    @POST("c3/v1/bookshelf/getBookShelfTopImg")
    suspend fun getBookshelfTopRecommend(@Body body: RequestBody): CDHttpRespData<BookshelfTopRecommendPage>

    @CDResponseAnnotation
    @POST("c3/v1/bookshelf/addBook")
    suspend fun addBookshelfBook(@Body body: RequestBody): CDHttpRespData<Any?>

    @CDResponseAnnotation
    @POST("c3/v1/bookshelf/deleteBook")
    suspend fun deleteBookshelfBook(@Body body: RequestBody): CDHttpRespData<Any?>

    @CDResponseAnnotation
    @POST("c3/v1/bookshelf/getYouMayLikeBookList")
    suspend fun getBookshelfBottomRecommend(@Body body: RequestBody): CDHttpRespData<BookshelfBottomRecommendPage>

    @CDResponseAnnotation
    @POST("c3/v1/bookshelf/getActivityInfo")
    suspend fun getBookshelfWatchAdTask(@Body body: RequestBody): CDHttpRespData<BookshelfWatchAdTaskPage>
}

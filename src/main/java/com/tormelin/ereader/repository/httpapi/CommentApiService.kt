/*
 * Declares the book-comment list, reply list, posting, support and reporting calls as Retrofit
 * suspend POST functions. Each one sends a caller-built RequestBody and returns CDHttpRespData
 * typed by its model.
 */
package com.tormelin.ereader.repository.httpapi

import com.tormelin.component.httpbiz.CDHttpRespData
import com.tormelin.component.httpbiz.CDResponseAnnotation
import com.tormelin.ereader.model.CommentListPage
import com.tormelin.ereader.model.CommentReplyListPage
import com.tormelin.ereader.model.CommitSubCommentResultPage
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

interface CommentApiService {

    @CDResponseAnnotation
    @POST("c3/v1/comment/bookCommentList")
    suspend fun getBookCommentList(@Body body: RequestBody): CDHttpRespData<CommentListPage>

    @CDResponseAnnotation
    @POST("c3/v1/comment/getCommentReplyList")
    suspend fun getCommentReplyList(@Body body: RequestBody): CDHttpRespData<CommentReplyListPage>

    /**
     * Unlike commitCommentReply, posting a top-level comment declares Any? as its payload, so no
     * typed result model comes back.
     */
    @CDResponseAnnotation
    @POST("c3/v1/comment/commitBookComment")
    suspend fun commitBookComment(@Body body: RequestBody): CDHttpRespData<Any?>

    /**
     * Both support calls declare Unit as their payload, so only the wrapper carries the outcome.
     */
    @CDResponseAnnotation
    @POST("c3/v1/comment/support")
    suspend fun supportComment(@Body body: RequestBody): CDHttpRespData<Unit>

    @CDResponseAnnotation
    @POST("c3/v1/comment/replySupport")
    suspend fun supportCommentReply(@Body body: RequestBody): CDHttpRespData<Unit>

    @CDResponseAnnotation
    @POST("c3/v1/comment/commitCommentReply")
    suspend fun commitCommentReply(@Body body: RequestBody): CDHttpRespData<CommitSubCommentResultPage>

    /**
     * This shares CommitSubCommentResultPage with commitCommentReply, so a report response parses
     * into the reply-result model.
     */
    @CDResponseAnnotation
    @POST("c3/v1/comment/commitReport")
    suspend fun commitCommentReport(@Body body: RequestBody): CDHttpRespData<CommitSubCommentResultPage>
}

package com.tormelin.component.customservice

import com.tormelin.component.httpbiz.CDHttpRespData
import com.tormelin.component.httpbiz.CDResponseAnnotation
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The chat server: the user's messages to the service, and every message of the user's threads
 * after a server id.
 */
interface CustomServiceApiService {

    @CDResponseAnnotation
    @POST("c3/v1/customService/send")
    suspend fun send(@Body body: RequestBody): CDHttpRespData<Any?>

    @CDResponseAnnotation
    @POST("c3/v1/customService/pull")
    suspend fun pull(@Body body: RequestBody): CDHttpRespData<List<CustomServiceServerMsg>>
}

/**
 * A message as the server has it; from and to are user ids.
 */
data class CustomServiceServerMsg(
    val id: String = "",
    val threadId: String = "",
    val fromUid: String = "",
    val fromNickname: String = "",
    val fromHeadUrl: String = "",
    val toUid: String = "",
    val content: String? = null,
    val picture: String? = null,
    val time: Long = 0,
)

package com.tormelin.ereader.core.business.http

import com.google.gson.Gson
import com.tormelin.component.httpbiz.CDHttpRespData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

/**
 * Runs the app's API requests and file downloads.
 */
object ReaderHttpRequest {

    private val downloadClient by lazy { OkHttpClient() }

    /**
     * Runs one API call. Any failure, a non-zero envelope code included, becomes an Error.
     */
    suspend fun <T> httpExecute(request: suspend () -> CDHttpRespData<T>): RequestResult<T> =
        withContext(Dispatchers.IO) {
            try {
                RequestResult.Success(request().data)
            } catch (e: Exception) {
                RequestResult.Error(e)
            }
        }

    /**
     * The JSON body that every API call posts.
     */
    fun jsonBody(params: Map<String, Any?> = emptyMap()): RequestBody =
        Gson().toJson(params).toRequestBody("application/json; charset=utf-8".toMediaType())

    /**
     * GETs url as text; null on any failure or a non-2xx status.
     */
    suspend fun downloadText(url: String): String? = withContext(Dispatchers.IO) {
        try {
            downloadClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (response.isSuccessful) response.body.string() else null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Downloads url to path through a temporary file, so path is never left half written.
     * Returns false on any failure.
     */
    suspend fun downloadFileSafe(url: String, path: String): Boolean = withContext(Dispatchers.IO) {
        val target = File(path)
        val temp = File("$path.tmp")
        try {
            target.parentFile?.mkdirs()
            downloadClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext false
                temp.outputStream().use { response.body.byteStream().copyTo(it) }
            }
            temp.renameTo(target)
        } catch (e: Exception) {
            temp.delete()
            false
        }
    }
}

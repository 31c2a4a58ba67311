package com.tormelin.component.pay.base

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit

/**
 * Blocking calls to the pay server, whose answers are the {code,msg,data} envelope. Call off the
 * main thread.
 */
internal object PayHttp {

    private val client by lazy {
        OkHttpClient.Builder().proxy(Proxy.NO_PROXY).callTimeout(20, TimeUnit.SECONDS).build()
    }

    /**
     * Posts body to url with query added, and returns the envelope's data (an empty object when it
     * has none). Throws IOException on a failed call or a non-zero code.
     */
    fun post(url: String, query: Map<String, String?> = emptyMap(), body: String = ""): JsonObject {
        val httpUrl = url.toHttpUrl().newBuilder().apply {
            query.forEach { (name, value) -> if (value != null) addQueryParameter(name, value) }
        }.build()
        val request = Request.Builder()
            .url(httpUrl)
            .post(body.toRequestBody("application/x-www-form-urlencoded".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body.string()
            val envelope = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
                ?: throw IOException("HTTP ${response.code} from ${httpUrl.encodedPath}")
            val code = envelope.get("code")?.takeUnless { it.isJsonNull }?.asInt ?: -1
            if (code != 0) {
                throw IOException("code $code from ${httpUrl.encodedPath}: ${envelope.get("msg")?.takeUnless { it.isJsonNull }?.asString}")
            }
            return envelope.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        }
    }
}

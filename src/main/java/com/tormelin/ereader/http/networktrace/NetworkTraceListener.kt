/*
 * Times each OkHttp call from its start to its end or failure and logs the path with the elapsed
 * milliseconds, at debug level or as a warning. FACTORY builds a new listener for each call, so
 * startNanos belongs to one call.
 */
package com.tormelin.ereader.http.networktrace

import android.util.Log
import okhttp3.Call
import okhttp3.EventListener
import java.io.IOException

/**
 * Logs how long each call takes, and failures.
 */
class NetworkTraceListener : EventListener() {

    private var startNanos = 0L

    override fun callStart(call: Call) {
        startNanos = System.nanoTime()
    }

    override fun callEnd(call: Call) {
        Log.d(TAG, "${call.request().url.encodedPath} ${elapsedMillis()} ms")
    }

    override fun callFailed(call: Call, ioe: IOException) {
        Log.w(TAG, "${call.request().url.encodedPath} failed after ${elapsedMillis()} ms: ${ioe.message}")
    }

    /**
     * Whole milliseconds, truncated: 2_999_999 ns logs as 2 ms.
     */
    private fun elapsedMillis() = (System.nanoTime() - startNanos) / 1_000_000

    companion object {
        private const val TAG = "NetworkTrace"

        @JvmField
        val FACTORY = EventListener.Factory { NetworkTraceListener() }
    }
}

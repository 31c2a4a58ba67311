/*
 * Tests WebViewActivity under Robolectric. The activity is started with a url extra and loads it
 * in its WebView, and its close button finishes it. Its WebViewClient asks the user before
 * proceeding past an SSL error, and refuses any second error that arrives while the question is
 * open. It keeps web links in the page and hands a tel link to another app. The client is reached
 * through the WebView's shadow and called directly, with no real page loads.
 */
package com.tormelin.ereader.web

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.tormelin.app.ereader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    private val url = "http://localhost/page/welcome.html"

    /**
     * Builds and runs the activity through setup, with the url extra that WebViewActivity reads.
     * Each test gets its own activity.
     */
    private fun start() = Robolectric.buildActivity(
        WebViewActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java).putExtra("url", url)
    ).setup().get()

    @Test
    fun thePageLoadsItsUrlAndCloseFinishes() {
        val activity = start()
        assertEquals(url, shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        activity.findViewById<View>(R.id.closeBtn).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anSslErrorAsksFirstAndASecondOneWhileAskingIsRefused() {
        val activity = start()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val answers = mutableListOf<String>()
        // Each handler records its name and answer, so the order of proceed and cancel calls can
        // be asserted.
        fun handler(name: String) = object : SslErrorHandler() {
            override fun proceed() { answers += "$name proceed" }
            override fun cancel() { answers += "$name cancel" }
        }

        // A null SslError is passed. The first error must open a dialog without answering its
        // handler yet.
        shadowOf(webView).webViewClient.onReceivedSslError(webView, handler("first"), null)
        shadowOf(webView).webViewClient.onReceivedSslError(webView, handler("second"), null)
        // Only the second handler has answered. It was cancelled at once because the first
        // question was still open.
        assertEquals(listOf("second cancel"), answers)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles the looper so that anything the click posted runs before the answers are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("second cancel", "first proceed"), answers)
    }

    @Test
    @Suppress("DEPRECATION")
    fun aWebLinkStaysWithThePageAndAPhoneLinkOpensInItsApp() {
        val activity = start()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val client = shadowOf(webView).webViewClient
        // false means the WebView loads the link itself. The lastLoadedUrl check below shows that
        // the client did not call loadUrl for it.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost/page/pay.html"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"))
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // The true result above means the client handled the tel link itself, here by starting an
        // activity with the tel URI as its data.
        assertEquals("tel:5550100", shadowOf(activity).nextStartedActivity.dataString)
    }
}

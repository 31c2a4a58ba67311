/*
 * Shows one web page in a WebView, reading the address and a result flag from the launching intent
 * and loading the page once the layout views are bound. The back button and system back step
 * through the page history, while the close button finishes straight away; finishing reports
 * RESULT_OK only when the caller asked for a result. A nested WebViewClient reports load errors to
 * analytics, asks the user before accepting a page with a certificate error, and hands non-web
 * links to other apps, while a nested WebChromeClient copies the page title into the toolbar. On
 * destroy the web view is torn down and business data is refreshed.
 */
package com.tormelin.ereader.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.http.SslError
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.view.updatePadding

import com.tormelin.app.ereader.R
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.core.business.SensorsDataHelper
import com.tormelin.ereader.core.util.AppUtil
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop

class WebViewActivity : BaseBizActivity(), View.OnClickListener {
    private lateinit var webView: WebView
    private lateinit var closeBtn: TextView
    private lateinit var titleView: TextView
    private lateinit var backBtn: View
    private lateinit var toolbarRootView: View
    private lateinit var rootView: View

    /**
     * Read from the "needResult" extra; when true, finish() returns RESULT_OK with an empty
     * intent, and start() below never sets this extra, so it stays false there.
     */
    private var needResult: Boolean = false

    private val chromeClient = WebChromeClientImpl()
    private val webViewClient = WebViewClientImpl()
    /**
     * Stays empty when the intent carries no "url" extra; error reports also send it under the
     * bizUrl key.
     */
    private var url: String = ""
    /**
     * Becomes true at the first reported load error and is not reset anywhere in this class.
     */
    private var loadFailed = false
    /**
     * Set when an SSL dialog is shown and cleared only by that dialog's dismiss listener, so at
     * most one such dialog is up at a time.
     */
    private var sslErrorPending = false

    override fun getLayoutResId(): Int {
        return R.layout.activity_webview
    }

    override fun doOnCreated(savedInstanceState: Bundle?) {
        rootView = findViewById(R.id.rootView)
        toolbarRootView = findViewById(R.id.toolbarRootView)
        backBtn = findViewById(R.id.backBtn)
        titleView = findViewById(R.id.titleView)
        closeBtn = findViewById(R.id.closeBtn)
        webView = findViewById(R.id.webview)

        // The bottom inset pads the root so content clears the navigation bar, and the top inset
        // pads the toolbar so it sits below the status bar; the listener is removed in onDestroy.
        rootView.doOnApplyWindowInsets { insets, _, _ ->
            rootView.updatePadding(bottom = insets.systemWindowInsetBottom)
            toolbarRootView.updatePadding(top = insets.systemWindowInsetTop)
        }
        mSystemBar.apply {
            setStatusBarColor(Color.WHITE)
            setNavigationBarColor(Color.WHITE)
            setStatusBarTextColorDark(true)
            setNavigationBarTextColorDark(true)
        }
        backBtn.setOnClickListener(this)
        closeBtn.setOnClickListener(this)

        window.setFormat(PixelFormat.TRANSLUCENT)

        // A missing "url" extra gives an empty string and a missing flag gives false.
        intent?.run {
            url = getStringExtra("url") ?: ""
            needResult = getBooleanExtra("needResult", false)
        }

        // Both clients are attached before any load, so the first navigation already goes through
        // WebViewClientImpl and the title callback.
        webView.run {
            webViewClient = this@WebViewActivity.webViewClient
            webChromeClient = this@WebViewActivity.chromeClient
            visibility = View.VISIBLE
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            JSHookAop.loadUrl(this, this@WebViewActivity.url)
            loadUrl(this@WebViewActivity.url)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back walks the web history first, and only when there is no earlier entry does the
        // activity's own back handling run.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun finish() {
        // The result has to be set before super.finish(), and every route out of the page, whether
        // close button, back press or any other finish call, passes through here.
        if (needResult) {
            setResult(Activity.RESULT_OK, Intent())
        }
        super.finish()
    }

    @SensorsDataInstrumented
    override fun onClick(v: View) {
        // The back button behaves like system back and so steps through page history, while close
        // finishes whatever the history holds; the click is tracked after either branch.
        when (v.id) {
            R.id.backBtn -> onBackPressed()
            R.id.closeBtn -> {
                finish()
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    override fun onDestroy() {
        super.onDestroy()
        rootView.removeOnApplyWindowInsetsListener()
        // After destroy() the WebView must not be used again, so this stays the last use of it.
        webView.destroy()
        AppBizDataManager.refreshBizData()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Menu key events, both down and up, are consumed here and never reach the base dispatch.
        if (event.keyCode == KeyEvent.KEYCODE_MENU) return true
        return super.dispatchKeyEvent(event)
    }

    private inner class WebViewClientImpl : WebViewClient() {

        @Deprecated("Deprecated in Java")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            // Records the failure and sends an error event with the code, description and failing
            // url, plus the url the activity was opened with.
            loadFailed = true
            val extraParams = HashMap<String, String>()
            extraParams["bizUrl"] = url
            SensorsDataHelper.trackError(
                "WebViewError",
                "errorCode: $errorCode\ndescription: $description\nfailingUrl: $failingUrl\nmUrl: $url",
                "", "", "", extraParams
            )
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // A finishing or destroyed activity cannot show a dialog, so the request is left
            // without proceed or cancel.
            if (this@WebViewActivity.isFinishing || this@WebViewActivity.isDestroyed) return
            // While the dialog is showing, further SSL errors are refused instead of stacking dialogs
            if (sslErrorPending) {
                handler?.cancel()
                return
            }
            sslErrorPending = true
            val builder = AlertDialog.Builder(this@WebViewActivity, R.style.AlertDialogTheme)
            builder.setMessage(R.string.web_view_ssl_error)
            // Continue lets the page load despite the certificate error, and cancel stops it;
            // either button dismisses the dialog, whose dismiss listener then clears
            // sslErrorPending.
            builder.setPositiveButton(R.string.continue_text) { dialog, which ->
                handler?.proceed()
                SensorsDataAutoTrackHelper.trackDialog(dialog, which)
            }
            builder.setNegativeButton(R.string.cancel) { dialog, which ->
                handler?.cancel()
                SensorsDataAutoTrackHelper.trackDialog(dialog, which)
            }
            builder.setOnDismissListener {
                sslErrorPending = false
            }
            // Releasing back cancels the request and dismisses; returning true consumes the key so
            // the dialog's own back handling does not also run, and other keys fall through.
            builder.setOnKeyListener { dialog, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    handler?.cancel()
                    dialog.dismiss()
                    true
                } else {
                    false
                }
            }
            builder.create().show()
        }

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // A web link or a redirect stays with the web view, which follows it in one history
            // entry; a link of any other scheme (a phone, mail or app link) opens in its app.
            if (URLUtil.isNetworkUrl(url)) return false
            // Returning true keeps the WebView from loading the link itself, whatever tryOpenUrl
            // manages to do with it.
            AppUtil.tryOpenUrl(this@WebViewActivity, url)
            return true
        }


        /**
         * The base implementation forwards to the string variant above, so request-based callbacks
         * get the same scheme check.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
        }
    }

    private inner class WebChromeClientImpl : WebChromeClient() {

        // Permission requests from the page are left unanswered
        override fun onPermissionRequest(request: PermissionRequest?) {
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            // Reads view.title rather than the title argument, and a null or empty title leaves
            // the previous toolbar text in place.
            val titleStr = view?.title
            if (!TextUtils.isEmpty(titleStr)) {
                titleView.text = titleStr
            }
            super.onReceivedTitle(view, title)
        }

    }

    companion object {

        fun start(context: Context?, url: String?) {
            // Returns silently for a null context or a null or empty url; only the url extra is
            // set, so activities started this way never report a result.
            if (context == null || url.isNullOrEmpty()) return
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", url)
            context.startActivity(intent)
        }
    }
}

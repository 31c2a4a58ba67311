package com.tormelin.ereader.web

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.tormelin.app.ereader.R
import com.tormelin.component.pay.base.CDPayCallback
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.core.kt.coroutine.CoroutineUtil
import com.tormelin.ereader.core.util.ToastUtil
import com.tormelin.ereader.repository.PayBizManager
import kotlinx.coroutines.launch

/**
 * Opens pay pages in the in-app web page.
 */
object WebUtils {

    /**
     * Opens an order's pay page (its url names the order: orderId=…) in WebViewActivity, for
     * requestCode's result when that is not -1. When the page closes the order's status is asked:
     * paid goes to payCallback, unpaid is told to the user.
     */
    fun openWebActivity(activity: Activity, url: String, payCallback: CDPayCallback, requestCode: Int = -1) {
        val orderId = Uri.parse(url).getQueryParameter("orderId") ?: ""
        activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(closed: Activity) {
                if (closed !is WebViewActivity || closed.intent.getStringExtra("url") != url) return
                closed.application.unregisterActivityLifecycleCallbacks(this)
                CoroutineUtil.mainCoroutineScope().launch {
                    val status = PayBizManager.getRechargeOrderStatusResult(orderId, "")
                    if ((status as? RequestResult.Success)?.value?.isSuccess == true) {
                        payCallback.onPaid(orderId)
                    } else {
                        ToastUtil.showToast(closed.applicationContext, R.string.pay_not_paid)
                    }
                }
            }

            override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(a: Activity) = Unit
            override fun onActivityResumed(a: Activity) = Unit
            override fun onActivityPaused(a: Activity) = Unit
            override fun onActivityStopped(a: Activity) = Unit
            override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) = Unit
        })
        val intent = Intent(activity, WebViewActivity::class.java).putExtra("url", url)
        if (requestCode == -1) {
            activity.startActivity(intent)
        } else {
            activity.startActivityForResult(intent.putExtra("needResult", true), requestCode)
        }
    }

    /**
     * The app's own server's pages stay in the app, whatever the link says.
     */
    fun isDomainIgnored(activity: Activity, url: String): Boolean =
        Uri.parse(url).host == Uri.parse(CDConfigs.getServerBaseUrl()).host
}

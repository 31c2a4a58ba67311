// Stand-in for the AppLovin SDK (not served here): a banner view. Once loaded it shows the word
// "Ad" on a solid background, reports taps as clicks and reloads itself while auto refresh is on.
package com.applovin.mediation.ads

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinSdk

/**
 * Built on the application context kept by AppLovinSdk.getInstance, so that must have been called
 * first. The caller sizes the view through its layout params.
 */
class MaxAdView(val adUnitId: String) : FrameLayout(AppLovinSdk.requireApplicationContext()) {

    private val handler = Handler(Looper.getMainLooper())
    private val refresh = Runnable { loadAd() }
    private var listener: MaxAdListener? = null
    private var loadedAd: MaxAd? = null
    private var autoRefresh = true
    private var destroyed = false

    init {
        setOnClickListener { loadedAd?.let { listener?.onAdClicked(it) } }
    }

    fun setListener(listener: MaxAdListener?) {
        this.listener = listener
    }

    /**
     * Ignored once destroyed.
     */
    fun loadAd() {
        handler.removeCallbacks(refresh)
        AppLovinSdk.postToMain {
            if (destroyed) return@postToMain
            if (adUnitId.isBlank()) {
                listener?.onAdLoadFailed(adUnitId, MaxError.blankAdUnitId())
                return@postToMain
            }
            val ad = MaxAd(adUnitId)
            loadedAd = ad
            showAdLabel()
            listener?.onAdLoaded(ad)
            scheduleRefresh()
        }
    }

    fun startAutoRefresh() {
        autoRefresh = true
        scheduleRefresh()
    }

    fun stopAutoRefresh() {
        autoRefresh = false
        handler.removeCallbacks(refresh)
    }

    /**
     * Removes the ad from the view and stops it for good; the view itself stays where it is.
     */
    fun destroy() {
        destroyed = true
        handler.removeCallbacks(refresh)
        loadedAd = null
        listener = null
        removeAllViews()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        scheduleRefresh()
    }

    override fun onDetachedFromWindow() {
        handler.removeCallbacks(refresh)
        super.onDetachedFromWindow()
    }

    private fun showAdLabel() {
        if (childCount > 0) return
        addView(
            TextView(context).apply {
                text = "Ad"
                textSize = 14f
                gravity = Gravity.CENTER
                setTextColor(Color.BLACK)
                setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0))
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
    }

    /**
     * A refresh is pending only while the view is on screen with a loaded ad.
     */
    private fun scheduleRefresh() {
        handler.removeCallbacks(refresh)
        if (autoRefresh && !destroyed && loadedAd != null && isAttachedToWindow) {
            handler.postDelayed(refresh, REFRESH_INTERVAL_MS)
        }
    }

    companion object {
        const val REFRESH_INTERVAL_MS = 30_000L
    }
}

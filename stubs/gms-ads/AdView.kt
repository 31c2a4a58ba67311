// Stand-in for the Google Mobile Ads SDK (not served here): a banner view that, once loaded, shows
// the word "Ad" on a solid background and reports a tap on it as a click.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class AdView(context: Context) : FrameLayout(context) {

    var adUnitId: String? = null

    var adListener: AdListener? = null

    /**
     * Once set, the view is at least this size.
     */
    var adSize: AdSize? = null
        set(value) {
            field = value
            minimumWidth = value?.getWidthInPixels(context) ?: 0
            minimumHeight = value?.getHeightInPixels(context) ?: 0
        }

    private var paused = false
    private var destroyed = false

    // A load answer that came while paused, handed over on resume.
    private var pendingAnswer: (() -> Unit)? = null

    fun loadAd(request: AdRequest) {
        MobileAds.answerLoad(adUnitId) { error ->
            val answer: () -> Unit = { if (error == null) showAd() else adListener?.onAdFailedToLoad(error) }
            when {
                destroyed -> Unit
                paused -> pendingAnswer = answer
                else -> answer()
            }
        }
    }

    private fun showAd() {
        removeAllViews()
        val label = TextView(context).apply {
            text = "Ad"
            gravity = Gravity.CENTER
            setTextColor(Color.BLACK)
            setBackgroundColor(Color.LTGRAY)
            setOnClickListener { adListener?.onAdClicked() }
        }
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        adListener?.onAdLoaded()
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
        val answer = pendingAnswer
        pendingAnswer = null
        answer?.invoke()
    }

    /**
     * Removes the ad. Loads still under way are dropped, and the view stays empty.
     */
    fun destroy() {
        destroyed = true
        pendingAnswer = null
        removeAllViews()
    }
}

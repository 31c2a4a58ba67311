// Stand-in for the Google Mobile Ads SDK (not served here): loads native ads, one per loadAd call.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd

class AdLoader private constructor(
    private val adUnitId: String,
    private val onNativeAdLoaded: NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?,
) {

    /**
     * A loaded ad goes to the native ad listener; a failure goes to the ad listener.
     */
    fun loadAd(request: AdRequest) {
        MobileAds.answerLoad(adUnitId) { error ->
            if (error == null) onNativeAdLoaded?.onNativeAdLoaded(NativeAd()) else adListener?.onAdFailedToLoad(error)
        }
    }

    class Builder(context: Context, private val adUnitId: String) {

        private var onNativeAdLoaded: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener): Builder = apply { onNativeAdLoaded = listener }

        fun withAdListener(listener: AdListener): Builder = apply { adListener = listener }

        fun build(): AdLoader = AdLoader(adUnitId, onNativeAdLoaded, adListener)
    }
}

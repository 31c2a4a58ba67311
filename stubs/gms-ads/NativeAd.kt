// Stand-in for the Google Mobile Ads SDK (not served here): a native ad whose headline is "Ad".
package com.google.android.gms.ads.nativead

class NativeAd internal constructor() {

    /**
     * Null once the ad is destroyed.
     */
    var headline: String? = "Ad"
        private set

    fun destroy() {
        headline = null
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }
}

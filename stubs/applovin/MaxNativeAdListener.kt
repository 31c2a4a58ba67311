// Stand-in for the AppLovin SDK (not served here): the callbacks of a MaxNativeAdLoader.
package com.applovin.mediation.nativeAds

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError

/**
 * All calls come on the main looper. This stand-in draws no native view, so nothing in it reports
 * a click.
 */
interface MaxNativeAdListener {
    fun onNativeAdLoaded(ad: MaxAd)
    fun onNativeAdLoadFailed(adUnitId: String, error: MaxError)
    fun onNativeAdClicked(ad: MaxAd)
}

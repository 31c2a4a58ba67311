// Stand-in for the AppLovin SDK (not served here): one served ad, as handed to the listeners.
package com.applovin.mediation

import com.applovin.mediation.nativeAds.MaxNativeAd

/**
 * nativeAd is set only for ads from a MaxNativeAdLoader.
 */
class MaxAd internal constructor(
    val adUnitId: String,
    val placement: String? = null,
    val nativeAd: MaxNativeAd? = null,
) {
    val networkName: String = "AppLovin"
}

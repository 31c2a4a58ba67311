// Stand-in for the AppLovin SDK (not served here): the callbacks of a rewarded ad and of a banner.
package com.applovin.mediation

/**
 * All calls come on the main looper. A banner reports only loaded, load failed and clicked.
 */
interface MaxAdListener {
    fun onAdLoaded(ad: MaxAd)
    fun onAdLoadFailed(adUnitId: String, error: MaxError)
    fun onAdDisplayed(ad: MaxAd)
    fun onAdDisplayFailed(ad: MaxAd, error: MaxError)
    fun onAdHidden(ad: MaxAd)
    fun onAdClicked(ad: MaxAd)
}

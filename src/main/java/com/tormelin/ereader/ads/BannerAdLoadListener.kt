package com.tormelin.ereader.ads

/**
 * Every callback is optional.
 */
interface BannerAdLoadListener {
    fun onAdLoaded() {}
    fun onAdLoadFailed(errorCode: Int, errorMessage: String) {}
    fun onAdClicked() {}
}

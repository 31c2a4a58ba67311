/*
 * Native ad load callbacks; a failure still passes the loader, which may be null.
 */
package com.tormelin.ereader.ads

interface NativeAdLoadListener {
    fun onAdLoaded(ad: Any, nativeAdLoader: Any?)
    fun onAdLoadFailed(errorCode: Int, errorMessage: String, nativeAdLoader: Any?)
    fun onAdClicked()
}

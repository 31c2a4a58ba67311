/*
 * Callbacks for showing an interstitial ad; the source and adapter names may be null.
 */
package com.tormelin.ereader.ads

interface InterstitialAdShowListener {
    fun onAdShown(adSource: String?, adapterClassName: String?)
    fun onAdClosed(adSource: String?, adapterClassName: String?)
    fun onAdShowFailed(adSource: String?, adapterClassName: String?, errorCode: Int, errorMessage: String)
}

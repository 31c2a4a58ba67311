package com.tormelin.ereader.ads

/**
 * The loaded ad is the network's own object, handed back to the strategy to show.
 */
interface RewardedAdLoadListener {
    fun onAdLoaded(ad: Any)
    fun onAdLoadFailed(errorCode: Int, errorMessage: String)
}

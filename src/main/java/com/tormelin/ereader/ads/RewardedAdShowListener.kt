/*
 * Rewarded ad show callbacks; the reward is reported apart from closing, and source or adapter
 * names may be null.
 */
package com.tormelin.ereader.ads

interface RewardedAdShowListener {
    fun onAdShown(adSource: String?, adapterClassName: String?)
    fun onUserEarnedReward(adSource: String?, adapterClassName: String?)
    fun onAdClosed(adSource: String?, adapterClassName: String?)
    fun onAdShowFailed(adSource: String?, adapterClassName: String?, errorCode: Int, errorMessage: String)
}

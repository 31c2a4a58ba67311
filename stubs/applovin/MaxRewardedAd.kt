// Stand-in for the AppLovin SDK (not served here): a rewarded ad for one ad unit, loaded locally.
// Showing it reports displayed, grants its reward and reports hidden; no screen is drawn.
package com.applovin.mediation.ads

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinSdk

/**
 * One instance per ad unit. Each answer goes to the listener set at the time it is delivered.
 */
class MaxRewardedAd private constructor(val adUnitId: String) {

    private var listener: MaxRewardedAdListener? = null
    private var loadedAd: MaxAd? = null

    val isReady: Boolean
        get() = loadedAd != null

    fun setListener(listener: MaxRewardedAdListener?) {
        this.listener = listener
    }

    fun loadAd() {
        AppLovinSdk.postToMain {
            if (adUnitId.isBlank()) {
                listener?.onAdLoadFailed(adUnitId, MaxError.blankAdUnitId())
            } else {
                val ad = MaxAd(adUnitId)
                loadedAd = ad
                listener?.onAdLoaded(ad)
            }
        }
    }

    /**
     * A loaded ad is used up by showing it; the next show needs a new load.
     */
    fun showAd(placement: String? = null) {
        val shown = MaxAd(adUnitId, placement)
        if (loadedAd == null) {
            AppLovinSdk.postToMain {
                listener?.onAdDisplayFailed(shown, MaxError(MaxError.AD_NOT_READY, "Ad is not ready"))
            }
            return
        }
        loadedAd = null
        AppLovinSdk.postToMain {
            listener?.onAdDisplayed(shown)
            listener?.onUserRewarded(shown, MaxReward(REWARD_LABEL, REWARD_AMOUNT))
            listener?.onAdHidden(shown)
        }
    }

    companion object {
        const val REWARD_LABEL = "Reward"
        const val REWARD_AMOUNT = 1

        @JvmStatic
        fun getInstance(adUnitId: String, context: Context): MaxRewardedAd =
            AppLovinSdk.getInstance(context).rewardedAds.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) }
    }
}

// Stand-in for the Google Mobile Ads SDK (not served here): a rewarded ad that, when shown, reports
// shown, grants its reward and reports dismissed. It can be shown once.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds

/**
 * Posts shown, reward and dismissed together, granting a fixed 1 "reward" and ignoring activity,
 * unlike the SDK, which opens the ad in activity and rewards the ad unit's amount once watched.
 */
class RewardedAd private constructor() {

    var fullScreenContentCallback: FullScreenContentCallback? = null

    val rewardItem = RewardItem("reward", 1)

    private var shown = false

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        val callback = fullScreenContentCallback
        if (shown) {
            MobileAds.post {
                callback?.onAdFailedToShowFullScreenContent(
                    AdError(FullScreenContentCallback.ERROR_CODE_AD_REUSED, "The ad has already been shown."),
                )
            }
            return
        }
        shown = true
        MobileAds.post {
            callback?.onAdShowedFullScreenContent()
            listener.onUserEarnedReward(rewardItem)
            callback?.onAdDismissedFullScreenContent()
        }
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            MobileAds.answerLoad(adUnitId) { error ->
                if (error == null) callback.onAdLoaded(RewardedAd()) else callback.onAdFailedToLoad(error)
            }
        }
    }
}

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

class RewardItem(val type: String, val amount: Int)

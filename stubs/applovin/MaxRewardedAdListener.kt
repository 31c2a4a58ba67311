// Stand-in for the AppLovin SDK (not served here): the ad callbacks plus the granted reward.
package com.applovin.mediation

/**
 * onUserRewarded comes between onAdDisplayed and onAdHidden.
 */
interface MaxRewardedAdListener : MaxAdListener {
    fun onUserRewarded(ad: MaxAd, reward: MaxReward)
}

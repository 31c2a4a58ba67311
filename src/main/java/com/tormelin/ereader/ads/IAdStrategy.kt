/*
 * Contract for one ad network backend: SDK setup, then loading and showing rewarded, native, open
 * and banner ads, plus pausing and resuming them. Ads travel as Any, and each implementation
 * unwraps them to its own SDK type.
 */
package com.tormelin.ereader.ads

import android.app.Activity
import android.content.Context
import android.view.View
import com.applovin.mediation.ads.MaxRewardedAd
import com.google.android.gms.ads.rewarded.RewardedAd

interface IAdStrategy {

    fun initializeSdk(context: Context, listener: (success: Boolean, message: String) -> Unit)

    fun getAdPlatform(): AdPlatform

    fun getAdSourceName(): String

    fun loadRewardedAd(context: Context, adUnitId: String, adContentUrl: String, placementId: String, listener: RewardedAdLoadListener)

    /**
     * Each returns the SDK object behind an ad handle, a Google RewardedAd or an AppLovin
     * MaxRewardedAd, or null when the handle is of another type.
     */
    fun getRewardedAd(ad: Any): RewardedAd?

    fun getMaxRewardedAd(ad: Any): MaxRewardedAd?

    fun showRewardedAd(activity: Activity, ad: Any, listener: RewardedAdShowListener)

    fun loadNativeAd(context: Context, adUnitId: String, placementId: String, listener: NativeAdLoadListener): Any?

    fun releaseNativeAd(ad: Any?, nativeAdLoader: Any?)

    fun loadOpenAd(openAdId: String, openAdContentUrl: String)

    fun loadBannerAd(context: Context, adView: View, width: Int, height: Int, adUnitId: String, listener: BannerAdLoadListener)

    fun destroyBannerAd(adView: View)

    fun pauseBannerAd(adView: View)
    fun resumeBannerAd(adView: View)
    fun pauseAd()
    fun resumeAd()
}

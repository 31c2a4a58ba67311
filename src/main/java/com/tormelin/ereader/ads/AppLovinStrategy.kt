package com.tormelin.ereader.ads

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxAppOpenAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.sdk.AppLovinSdk
import com.google.android.gms.ads.rewarded.RewardedAd
import java.util.Collections
import java.util.WeakHashMap

/**
 * The AppLovin SDK implementation. Rewarded ads are MaxRewardedAd objects, native ads are
 * MaxAd objects with their MaxNativeAdLoader, and banners are MaxAdView views.
 */
class AppLovinStrategy : IAdStrategy {

    // Kept from initializeSdk for loadOpenAd, which gets no context.
    private var appContext: Context? = null

    private var openAd: MaxAppOpenAd? = null

    // The placement each rewarded ad was loaded for, used when it is shown.
    private val rewardedPlacements = HashMap<MaxRewardedAd, String>()

    // Banners loaded and not destroyed. Weak, so a banner the caller drops does not keep its
    // screen alive.
    private val banners: MutableSet<MaxAdView> = Collections.newSetFromMap(WeakHashMap())

    override fun initializeSdk(context: Context, listener: (success: Boolean, message: String) -> Unit) {
        appContext = context.applicationContext
        try {
            AppLovinSdk.getInstance(context).initializeSdk { listener(true, "AppLovin SDK initialized") }
        } catch (e: Exception) {
            listener(false, e.message ?: e.toString())
        }
    }

    override fun getAdPlatform(): AdPlatform = AdPlatform.APPLOVIN

    override fun getAdSourceName(): String = "applovin"

    /**
     * The content URL has no use here. The loaded MaxRewardedAd itself goes to onAdLoaded.
     */
    override fun loadRewardedAd(
        context: Context,
        adUnitId: String,
        adContentUrl: String,
        placementId: String,
        listener: RewardedAdLoadListener,
    ) {
        val rewardedAd = MaxRewardedAd.getInstance(adUnitId, context)
        rewardedPlacements[rewardedAd] = placementId
        rewardedAd.setListener(RewardedCallbacks(rewardedAd, loadListener = listener))
        rewardedAd.loadAd()
    }

    override fun getRewardedAd(ad: Any): RewardedAd? = null

    override fun getMaxRewardedAd(ad: Any): MaxRewardedAd? = ad as? MaxRewardedAd

    override fun showRewardedAd(activity: Activity, ad: Any, listener: RewardedAdShowListener) {
        val rewardedAd = ad as? MaxRewardedAd
        if (rewardedAd == null || !rewardedAd.isReady) {
            listener.onAdShowFailed(null, null, MaxError.AD_NOT_READY, "Not a loaded MaxRewardedAd")
            return
        }
        rewardedAd.setListener(RewardedCallbacks(rewardedAd, showListener = listener))
        rewardedAd.showAd(rewardedPlacements[rewardedAd])
    }

    /**
     * Returns the MaxNativeAdLoader, which releaseNativeAd takes back with the loaded MaxAd.
     */
    override fun loadNativeAd(
        context: Context,
        adUnitId: String,
        placementId: String,
        listener: NativeAdLoadListener,
    ): Any? {
        val loader = MaxNativeAdLoader(adUnitId, context)
        loader.placement = placementId
        loader.setNativeAdListener(object : MaxNativeAdListener {
            override fun onNativeAdLoaded(ad: MaxAd) = listener.onAdLoaded(ad, loader)

            override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) =
                listener.onAdLoadFailed(error.code, error.message, loader)

            override fun onNativeAdClicked(ad: MaxAd) = listener.onAdClicked()
        })
        loader.loadAd()
        return loader
    }

    override fun releaseNativeAd(ad: Any?, nativeAdLoader: Any?) {
        val loader = nativeAdLoader as? MaxNativeAdLoader ?: return
        val maxAd = ad as? MaxAd ?: return
        loader.destroy(maxAd)
    }

    /**
     * Does nothing before initializeSdk. The content URL has no use here.
     */
    override fun loadOpenAd(openAdId: String, openAdContentUrl: String) {
        val context = appContext ?: return
        openAd = MaxAppOpenAd(openAdId, context).also { it.loadAd() }
    }

    /**
     * adView must be a MaxAdView; its own ad unit ID is the one loaded.
     */
    override fun loadBannerAd(
        context: Context,
        adView: View,
        width: Int,
        height: Int,
        adUnitId: String,
        listener: BannerAdLoadListener,
    ) {
        val maxAdView = adView as? MaxAdView
        if (maxAdView == null) {
            listener.onAdLoadFailed(MaxError.UNSPECIFIED, "Not a MaxAdView")
            return
        }
        val params = maxAdView.layoutParams ?: ViewGroup.LayoutParams(width, height)
        params.width = width
        params.height = height
        maxAdView.layoutParams = params
        maxAdView.setListener(object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd) = listener.onAdLoaded()

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) =
                listener.onAdLoadFailed(error.code, error.message)

            override fun onAdClicked(ad: MaxAd) = listener.onAdClicked()

            override fun onAdDisplayed(ad: MaxAd) {}

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}

            override fun onAdHidden(ad: MaxAd) {}
        })
        banners += maxAdView
        maxAdView.loadAd()
    }

    override fun destroyBannerAd(adView: View) {
        val maxAdView = adView as? MaxAdView ?: return
        banners -= maxAdView
        maxAdView.destroy()
    }

    override fun pauseBannerAd(adView: View) {
        (adView as? MaxAdView)?.stopAutoRefresh()
    }

    override fun resumeBannerAd(adView: View) {
        (adView as? MaxAdView)?.startAutoRefresh()
    }

    override fun pauseAd() {
        banners.forEach { it.stopAutoRefresh() }
    }

    override fun resumeAd() {
        banners.forEach { it.startAutoRefresh() }
    }

    /**
     * One listener shape for both phases of a rewarded ad: loading reports to loadListener,
     * showing to showListener. The ad's network name is the ad source.
     */
    private class RewardedCallbacks(
        private val rewardedAd: MaxRewardedAd,
        private val loadListener: RewardedAdLoadListener? = null,
        private val showListener: RewardedAdShowListener? = null,
    ) : MaxRewardedAdListener {

        override fun onAdLoaded(ad: MaxAd) {
            loadListener?.onAdLoaded(rewardedAd)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            loadListener?.onAdLoadFailed(error.code, error.message)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            showListener?.onAdShown(ad.networkName, null)
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            showListener?.onUserEarnedReward(ad.networkName, null)
        }

        override fun onAdHidden(ad: MaxAd) {
            showListener?.onAdClosed(ad.networkName, null)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            showListener?.onAdShowFailed(ad.networkName, null, error.code, error.message)
        }

        override fun onAdClicked(ad: MaxAd) {}
    }
}

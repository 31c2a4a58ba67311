package com.tormelin.ereader.ads

import android.app.Activity
import android.content.Context
import android.view.View
import com.applovin.mediation.ads.MaxRewardedAd
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.Collections
import java.util.WeakHashMap

/**
 * The strategy for AdPlatform.ADMOB, through the Google Mobile Ads SDK. The adapter class name is
 * always reported as null.
 */
class AdMobStrategy : IAdStrategy {

    // Kept from initializeSdk, because loadOpenAd gets no context.
    private var appContext: Context? = null

    // The last app-open ad loaded, or null when none is ready.
    private var openAd: AppOpenAd? = null

    // Banners loaded and not yet destroyed, for pauseAd and resumeAd. Weak, so a banner whose
    // screen never destroys it is not kept alive here.
    private val banners: MutableSet<AdView> = Collections.newSetFromMap(WeakHashMap())

    override fun initializeSdk(context: Context, listener: (success: Boolean, message: String) -> Unit) {
        appContext = context.applicationContext
        try {
            MobileAds.initialize(context)
            listener(true, "Mobile Ads SDK initialized")
        } catch (e: Exception) {
            listener(false, e.message ?: e.toString())
        }
    }

    override fun getAdPlatform(): AdPlatform = AdPlatform.ADMOB

    override fun getAdSourceName(): String = SOURCE_NAME

    /**
     * placementId is unused here.
     */
    override fun loadRewardedAd(context: Context, adUnitId: String, adContentUrl: String, placementId: String, listener: RewardedAdLoadListener) {
        RewardedAd.load(context, adUnitId, buildRequest(adContentUrl), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) = listener.onAdLoaded(ad)

            override fun onAdFailedToLoad(error: LoadAdError) = listener.onAdLoadFailed(error.code, error.message)
        })
    }

    override fun getRewardedAd(ad: Any): RewardedAd? = ad as? RewardedAd

    override fun getMaxRewardedAd(ad: Any): MaxRewardedAd? = null

    override fun showRewardedAd(activity: Activity, ad: Any, listener: RewardedAdShowListener) {
        val rewardedAd = ad as? RewardedAd
        if (rewardedAd == null) {
            listener.onAdShowFailed(SOURCE_NAME, null, ERROR_CODE_WRONG_AD, "Not a RewardedAd")
            return
        }
        rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() = listener.onAdShown(SOURCE_NAME, null)

            override fun onAdDismissedFullScreenContent() = listener.onAdClosed(SOURCE_NAME, null)

            override fun onAdFailedToShowFullScreenContent(error: AdError) =
                listener.onAdShowFailed(SOURCE_NAME, null, error.code, error.message)
        }
        rewardedAd.show(activity) { listener.onUserEarnedReward(SOURCE_NAME, null) }
    }

    /**
     * Returns the AdLoader, which is also handed to the listener with the outcome.
     */
    override fun loadNativeAd(context: Context, adUnitId: String, placementId: String, listener: NativeAdLoadListener): Any? {
        lateinit var loader: AdLoader
        loader = AdLoader.Builder(context, adUnitId)
            .forNativeAd { ad -> listener.onAdLoaded(ad, loader) }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) =
                    listener.onAdLoadFailed(error.code, error.message, loader)

                override fun onAdClicked() = listener.onAdClicked()
            })
            .build()
        loader.loadAd(AdRequest.Builder().build())
        return loader
    }

    /**
     * Only the ad needs releasing; the loader holds nothing.
     */
    override fun releaseNativeAd(ad: Any?, nativeAdLoader: Any?) {
        (ad as? NativeAd)?.destroy()
    }

    /**
     * Does nothing before initializeSdk. A failed load clears the kept ad.
     */
    override fun loadOpenAd(openAdId: String, openAdContentUrl: String) {
        val context = appContext ?: return
        AppOpenAd.load(context, openAdId, buildRequest(openAdContentUrl), object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                openAd = ad
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                openAd = null
            }
        })
    }

    /**
     * adView must be an AdView. width and height are in pixels; the ad unit ID is used only when
     * the view has none yet.
     */
    override fun loadBannerAd(context: Context, adView: View, width: Int, height: Int, adUnitId: String, listener: BannerAdLoadListener) {
        val banner = adView as? AdView
        if (banner == null) {
            listener.onAdLoadFailed(ERROR_CODE_WRONG_AD, "Not an AdView")
            return
        }
        if (banner.adUnitId.isNullOrBlank()) {
            banner.adUnitId = adUnitId
        }
        val density = context.resources.displayMetrics.density
        banner.adSize = AdSize((width / density).toInt(), (height / density).toInt())
        banner.adListener = object : AdListener() {
            override fun onAdLoaded() = listener.onAdLoaded()

            override fun onAdFailedToLoad(error: LoadAdError) = listener.onAdLoadFailed(error.code, error.message)

            override fun onAdClicked() = listener.onAdClicked()
        }
        banners.add(banner)
        banner.loadAd(AdRequest.Builder().build())
    }

    override fun destroyBannerAd(adView: View) {
        val banner = adView as? AdView ?: return
        banners.remove(banner)
        banner.destroy()
    }

    override fun pauseBannerAd(adView: View) {
        (adView as? AdView)?.pause()
    }

    override fun resumeBannerAd(adView: View) {
        (adView as? AdView)?.resume()
    }

    override fun pauseAd() {
        banners.toList().forEach { it.pause() }
    }

    override fun resumeAd() {
        banners.toList().forEach { it.resume() }
    }

    // A blank content URL is left off the request.
    private fun buildRequest(contentUrl: String): AdRequest {
        val builder = AdRequest.Builder()
        if (contentUrl.isNotBlank()) {
            builder.setContentUrl(contentUrl)
        }
        return builder.build()
    }

    companion object {
        const val SOURCE_NAME = "admob"

        // Reported when the ad or view handed in belongs to another network.
        const val ERROR_CODE_WRONG_AD = -1
    }
}

package com.tormelin.ereader.ads

import android.app.Activity
import android.content.Context
import android.view.View
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.tormelin.ereader.core.business.CDApplication
import com.tormelin.ereader.core.business.serverconfig.ServerConfigManager
import org.json.JSONObject

/**
 * The app's ads, through the strategy of the network the server names. Nothing loads while
 * GoogleUMPManager says ads may not be requested.
 */
object AdManager {

    // Every network's SDK starts with AdManager's first use, before the reader builds a banner
    // view for one of them.
    private val strategies: Map<AdPlatform, IAdStrategy> = listOf(AdMobStrategy(), AppLovinStrategy())
        .onEach { it.initializeSdk(CDApplication.getApplication()) { _, _ -> } }
        .associateBy { it.getAdPlatform() }

    fun currentAdPlatform(): AdPlatform = ServerConfigManager.serverConfig.adPlatform

    private fun currentStrategy() = strategies.getValue(currentAdPlatform())

    fun loadBannerAd(
        activity: Activity,
        adView: View?,
        width: Int,
        height: Int,
        unitId: String,
        callback: AdPlatformHelper.AdLoadCallback,
    ) {
        if (adView == null || !GoogleUMPManager.canRequestAds) {
            callback.onAdLoadFailed(ERROR_NOT_ALLOWED, "ads may not be requested")
            return
        }
        currentStrategy().loadBannerAd(activity, adView, width, height, unitId, callback)
    }

    fun destroyAdView(adView: View) = currentStrategy().destroyBannerAd(adView)

    fun pauseAd(adView: View) = currentStrategy().pauseBannerAd(adView)

    fun resumeAd(adView: View) = currentStrategy().resumeBannerAd(adView)

    fun loadRewardedAd(context: Context, unitId: String, contentUrl: String, placementId: String, listener: RewardedAdLoadListener) {
        if (!GoogleUMPManager.canRequestAds) {
            listener.onAdLoadFailed(ERROR_NOT_ALLOWED, "ads may not be requested")
            return
        }
        currentStrategy().loadRewardedAd(context, unitId, contentUrl, placementId, listener)
    }

    fun showRewardedAd(activity: Activity, ad: Any, listener: RewardedAdShowListener) =
        currentStrategy().showRewardedAd(activity, ad, listener)

    /**
     * An ad step for analytics, e.g. ("admob_ad_request", "03", "page_banner").
     */
    fun reportAdEvent(event: String, step: String, position: String) {
        SensorsDataAPI.sharedInstance().track(
            "adEvent",
            JSONObject().put("ad_event", event).put("ad_step", step).put("ad_position", position)
        )
    }

    private const val ERROR_NOT_ALLOWED = -1
}

// Stand-in for the AppLovin SDK (not served here): loads native ads (headline "Ad") for one ad unit
// and destroys them; it keeps the ads it has loaded until then.
package com.applovin.mediation.nativeAds

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinSdk

class MaxNativeAdLoader(val adUnitId: String, context: Context) {

    private var listener: MaxNativeAdListener? = null
    private val loadedAds = mutableSetOf<MaxAd>()

    /**
     * Given to every ad this loader loads afterwards.
     */
    var placement: String? = null

    init {
        AppLovinSdk.getInstance(context)
    }

    fun setNativeAdListener(listener: MaxNativeAdListener?) {
        this.listener = listener
    }

    fun loadAd() {
        AppLovinSdk.postToMain {
            if (adUnitId.isBlank()) {
                listener?.onNativeAdLoadFailed(adUnitId, MaxError.blankAdUnitId())
            } else {
                val ad = MaxAd(adUnitId, placement, MaxNativeAd(title = "Ad"))
                loadedAds += ad
                listener?.onNativeAdLoaded(ad)
            }
        }
    }

    /**
     * The ad is dropped from this loader; an ad it did not load is left alone.
     */
    fun destroy(ad: MaxAd) {
        loadedAds -= ad
    }
}

// Stand-in for the AppLovin SDK (not served here): an app-open ad for one ad unit, loaded locally
// and kept; a load for a blank ad unit id leaves it unloaded.
package com.applovin.mediation.ads

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.sdk.AppLovinSdk

class MaxAppOpenAd(val adUnitId: String, context: Context) {

    private var loadedAd: MaxAd? = null

    init {
        AppLovinSdk.getInstance(context)
    }

    fun loadAd() {
        AppLovinSdk.postToMain {
            if (adUnitId.isNotBlank()) loadedAd = MaxAd(adUnitId)
        }
    }
}

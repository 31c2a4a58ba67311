// Stand-in for the Google Mobile Ads SDK (not served here): an app-open ad, which can be loaded.
package com.google.android.gms.ads.appopen

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds

class AppOpenAd private constructor() {

    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            MobileAds.answerLoad(adUnitId) { error ->
                if (error == null) callback.onAdLoaded(AppOpenAd()) else callback.onAdFailedToLoad(error)
            }
        }
    }
}

// Stand-in for the Google Mobile Ads SDK (not served here): SDK start-up, and the local answer every
// ad load gets. There is no network and no real ad.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {

    /**
     * Nothing to fetch or set up, as ads are served locally, so this always succeeds.
     */
    @JvmStatic
    fun initialize(context: Context) {
    }

    /**
     * Answers a load on the main looper, never at once: with null when there is an ad, or with an
     * invalid-request error when the ad unit ID is blank.
     */
    internal fun answerLoad(adUnitId: String?, answer: (LoadAdError?) -> Unit) {
        val error = if (adUnitId.isNullOrBlank()) {
            LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "The ad unit ID is blank.")
        } else {
            null
        }
        post { answer(error) }
    }

    internal fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}

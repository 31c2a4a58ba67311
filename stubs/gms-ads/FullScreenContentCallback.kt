// Stand-in for the Google Mobile Ads SDK (not served here): the events of showing a full-screen ad.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {

    open fun onAdShowedFullScreenContent() {}

    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(error: AdError) {}

    companion object {
        const val ERROR_CODE_AD_REUSED = 1
    }
}

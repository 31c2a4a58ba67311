// Stand-in for the Google Mobile Ads SDK (not served here): the outcome of loading a full-screen ad.
package com.google.android.gms.ads

abstract class AdLoadCallback<T> {

    open fun onAdLoaded(ad: T) {}

    open fun onAdFailedToLoad(error: LoadAdError) {}
}

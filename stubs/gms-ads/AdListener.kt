// Stand-in for the Google Mobile Ads SDK (not served here): the events of a banner or a native ad
// loader. Every callback is optional.
package com.google.android.gms.ads

abstract class AdListener {

    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(error: LoadAdError) {}

    open fun onAdClicked() {}
}

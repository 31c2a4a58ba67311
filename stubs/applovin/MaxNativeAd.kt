// Stand-in for the AppLovin SDK (not served here): the content of a native ad, here its headline.
package com.applovin.mediation.nativeAds

class MaxNativeAd internal constructor(val title: String?)

package com.tormelin.ereader.ads

object AdPlatformHelper {

    /**
     * What the reader hands to AdManager.loadBannerAd: a BannerAdLoadListener.
     */
    interface AdLoadCallback : BannerAdLoadListener
}

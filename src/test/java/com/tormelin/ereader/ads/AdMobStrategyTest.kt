/*
 * Drives AdMobStrategy directly, without AdManager or a server config, through SDK init, two
 * banner loads, a rewarded load and a show. Callbacks are queued on the main looper, so the first
 * idle() delivers init, both banner results and the rewarded load together; the asserted order
 * shows they arrive in call order. A single events list collects everything, and the show phase
 * compares only the entries after the first three.
 */
package com.tormelin.ereader.ads

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdMobStrategyTest {

    @Test
    fun aBannerLoadsAndABlankUnitFailsAndARewardedAdGrantsItsReward() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val strategy = AdMobStrategy()
        val events = mutableListOf<String>()
        // The second callback argument is ignored; only success is recorded, as "init true".
        strategy.initializeSdk(activity) { success, _ -> events += "init $success" }
        val banner = object : BannerAdLoadListener {
            override fun onAdLoaded() { events += "banner loaded" }
            override fun onAdLoadFailed(errorCode: Int, errorMessage: String) { events += "banner failed" }
        }
        // This view carries the unit id "footer", and the load also passes "footer"; it is the
        // load expected to succeed.
        val adView = AdView(activity).apply { adUnitId = "footer" }
        strategy.loadBannerAd(activity, adView, 720, 100, "footer", banner)
        // A fresh AdView with no unit id, loaded with a blank unit, must fail and produce "banner
        // failed".
        strategy.loadBannerAd(activity, AdView(activity), 720, 100, "", banner)
        var rewarded: Any? = null
        // A rewarded load failure is not expected; if one happened, rewarded would stay null and
        // the !! below would throw.
        strategy.loadRewardedAd(activity, "chapter-reward", "", "", object : RewardedAdLoadListener {
            override fun onAdLoaded(ad: Any) { rewarded = ad }
            override fun onAdLoadFailed(errorCode: Int, errorMessage: String) { events += "rewarded failed" }
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("init true", "banner loaded", "banner failed"), events)
        assertEquals("Ad", (adView.getChildAt(0) as TextView).text.toString())

        strategy.showRewardedAd(activity, rewarded!!, object : RewardedAdShowListener {
            override fun onAdShown(adSource: String?, adapterClassName: String?) { events += "shown" }
            override fun onUserEarnedReward(adSource: String?, adapterClassName: String?) { events += "reward" }
            override fun onAdClosed(adSource: String?, adapterClassName: String?) { events += "closed" }
            override fun onAdShowFailed(adSource: String?, adapterClassName: String?, errorCode: Int, errorMessage: String) {
                events += "show failed"
            }
        })
        shadowOf(Looper.getMainLooper()).idle()
        // drop(3) skips the init entry and both banner entries, so only the show-phase callbacks
        // are compared.
        assertEquals(listOf("shown", "reward", "closed"), events.drop(3))
    }
}

/*
 * Exercises AdManager end to end under Robolectric, against the server that useStubServer starts
 * with the ads data file. Before each test the server config is refreshed, so AdManager reports
 * APPLOVIN as its platform; after each test the signed-in user is cleared. consent() sets the user
 * and resets UMP consent before posting the change, so the ad calls that follow see the new state.
 * idle() then drains the main looper, where load and show callbacks are delivered. Every callback
 * appends to one list, and the tests compare that list in order.
 */
package com.tormelin.ereader.ads

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.applovin.mediation.ads.MaxAdView
import com.google.android.ump.UserMessagingPlatform
import com.tormelin.ereader.core.business.serverconfig.ServerConfigManager
import com.tormelin.ereader.core.business.user.User
import com.tormelin.ereader.core.business.user.UserManager
import com.tormelin.ereader.useStubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdManagerTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = useStubServer(File("src/test/resources/stub-data-ads.json"))
    }

    private lateinit var activity: Activity
    /**
     * JUnit makes a new instance for each test, so entries never carry over between the two tests.
     */
    private val events = mutableListOf<String>()

    @Before
    fun theServerNamesTheNetwork() {
        // A set-up Activity is needed because both the ad calls and the UMP consent information
        // take one.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // refreshServerConfig suspends; runBlocking waits for it, so the platform check on the
        // next line sees the server's choice.
        runBlocking { ServerConfigManager.refreshServerConfig() }
        assertEquals(AdPlatform.APPLOVIN, AdManager.currentAdPlatform())
    }

    @After
    fun noUser() {
        // UserManager is shared state, so a user who refuses consent must not stay behind for
        // later tests in the same process.
        UserManager.user = null
    }

    /** A user with UMP and no consent given, or a user without UMP. */
    private fun consent(allowed: Boolean) {
        // allowed=false gives a user with hasUmp=true; after the reset no consent is recorded for
        // that user, so ads are refused.
        UserManager.user = if (allowed) null else User(hasUmp = true)
        UserMessagingPlatform.getConsentInformation(activity).reset()
        // Posted after the reset, so whatever listens reads the consent state that was just set.
        GoogleUMPManager.postCanRequestAdsChanged()
    }

    /**
     * Runs every queued main-looper task, which is where load results and show callbacks arrive in
     * these tests.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aBannerLoadsIntoItsViewWithConsentAndNotWithout() {
        val callback = object : AdPlatformHelper.AdLoadCallback {
            override fun onAdLoaded() { events += "loaded" }
            override fun onAdLoadFailed(errorCode: Int, errorMessage: String) { events += "failed $errorCode" }
        }

        // The refused case comes first: the load must fail with code -1 and add no child to the
        // view.
        consent(false)
        val refusedView = MaxAdView("footer")
        AdManager.loadBannerAd(activity, refusedView, 720, 100, "footer", callback)
        idle()
        // The same callback is used for both loads, so events accumulates: "failed -1" stays and
        // "loaded" is appended.
        assertEquals(listOf("failed -1"), events)
        assertEquals(0, refusedView.childCount)

        consent(true)
        val adView = MaxAdView("footer")
        AdManager.loadBannerAd(activity, adView, 720, 100, "footer", callback)
        idle()
        assertEquals(listOf("failed -1", "loaded"), events)
        // A successful load adds a TextView reading "Ad" as the view's first child.
        assertEquals("Ad", (adView.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun aRewardedAdShownThroughAdManagerGrantsItsReward() {
        consent(true)
        // Holds the ad object from onAdLoaded; the !! below throws if loading did not complete
        // during idle().
        var loaded: Any? = null
        AdManager.loadRewardedAd(activity, "chapter-reward", "", "chapter_unlock", object : RewardedAdLoadListener {
            override fun onAdLoaded(ad: Any) { loaded = ad }
            override fun onAdLoadFailed(errorCode: Int, errorMessage: String) { events += "load failed" }
        })
        // The load must be drained before showing, otherwise loaded would still be null.
        idle()

        AdManager.showRewardedAd(activity, loaded!!, object : RewardedAdShowListener {
            override fun onAdShown(adSource: String?, adapterClassName: String?) { events += "shown" }
            override fun onUserEarnedReward(adSource: String?, adapterClassName: String?) { events += "reward" }
            override fun onAdClosed(adSource: String?, adapterClassName: String?) { events += "closed" }
            override fun onAdShowFailed(adSource: String?, adapterClassName: String?, errorCode: Int, errorMessage: String) {
                events += "show failed"
            }
        })
        idle()
        // The order is checked: shown, then reward, then closed, with no load or show failure
        // logged.
        assertEquals(listOf("shown", "reward", "closed"), events)
    }
}

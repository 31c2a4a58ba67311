/*
 * Checks that GoogleUMPManager.canRequestAds and the "googleUMPChanged" event follow the user's
 * consent answer. The ump.consent system property selects the answer: unset means no form is
 * needed, while "refused" and "given" set what a gathered consent returns. Each phase resets the
 * consent information, calls the manager and drains the main looper. It then asserts the flag, the
 * running count of posted events and the answers the listener received.
 */
package com.tormelin.ereader.ads

import android.app.Activity
import android.os.Looper
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.ereader.core.business.user.User
import com.tormelin.ereader.core.business.user.UserManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A sandbox of its own (another instrumentation set): requestConsentInfo runs once per process.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.google.android.ump"])
class GoogleUMPManagerTest {

    @After
    fun clearSetting() {
        // The property is process-wide; clearing it keeps later tests from seeing a refused or
        // given answer.
        System.clearProperty("ump.consent")
        UserManager.user = null
    }

    @Test
    fun canRequestAdsAndItsEventFollowTheUsersConsent() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // hasUmp=true makes this a user whom consent applies to, so the answer decides
        // canRequestAds.
        UserManager.user = User(hasUmp = true)
        val consent = UserMessagingPlatform.getConsentInformation(activity)
        consent.reset()
        var changes = 0
        // observeForever needs no lifecycle owner; each post increments changes, so the counts 1,
        // 2, 3 show that each phase posts exactly once.
        LiveEventBus.get("googleUMPChanged", Unit::class.java).observeForever { changes++ }
        val answers = mutableListOf<Boolean>()
        val listener = object : GoogleUMPManager.OnConsentGatheringCompleteListener {
            override fun onConsentGatheringComplete(canLoadAd: Boolean, error: FormError?) {
                answers += canLoadAd
            }
        }
        val idle = { shadowOf(Looper.getMainLooper()).idle() }

        // No form needed: the info update alone allows ads, and that change is posted.
        GoogleUMPManager.requestConsentInfo(activity)
        idle()
        // requestConsentInfo reports to no listener, so answers stays empty here, as the final
        // list [false, true] confirms.
        assertTrue(GoogleUMPManager.canRequestAds)
        assertEquals(1, changes)

        System.setProperty("ump.consent", "refused")
        consent.reset()
        GoogleUMPManager.gatherConsentIfNeeded(activity, listener)
        idle()
        assertFalse(GoogleUMPManager.canRequestAds)
        assertEquals(2, changes)

        System.setProperty("ump.consent", "given")
        consent.reset()
        GoogleUMPManager.gatherConsentIfNeeded(activity, listener)
        idle()
        assertTrue(GoogleUMPManager.canRequestAds)
        assertEquals(3, changes)
        // Only the two gatherConsentIfNeeded calls report to the listener, in the order refused
        // and then given.
        assertEquals(listOf(false, true), answers)
    }
}

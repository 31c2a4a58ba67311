package com.tormelin.ereader.ui.activity

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.ump.UserMessagingPlatform
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.app.ereader.R
import com.google.gson.JsonParser
import com.tormelin.ereader.ads.GoogleUMPManager
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.business.user.User
import com.tormelin.ereader.core.business.user.UserManager
import com.tormelin.ereader.model.DailyCoinsBundleBCardInfo
import com.tormelin.ereader.model.ReadIntentionData
import com.tormelin.ereader.closeAll
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.ui.fragment.DailyCoinsBundleGiftDialogFragment
import com.tormelin.ereader.ui.fragment.ReadPageCoolingFinishedFragment
import com.tormelin.ereader.ui.fragment.ReadPagePopupTaskDialogFragment
import com.tormelin.ereader.ui.fragment.ReceiveReadTaskRewardToastFragment
import com.tormelin.ereader.useStubServer
import com.tormelin.ereader.web.WebViewActivity
import com.tormelin.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ReadBookAdsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = useStubServer()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<ReadBookActivity>>()

    @After
    fun closeReaders() {
        closeAll(controllers)
        UserManager.user = null
        GoogleUMPManager.postCanRequestAdsChanged()
    }

    /** A user whose ads wait for UMP consent and who refused it, or a user without UMP. */
    private fun consent(allowed: Boolean) {
        UserManager.user = if (allowed) null else User(hasUmp = true)
        UserMessagingPlatform.getConsentInformation(app).reset()
        GoogleUMPManager.postCanRequestAdsChanged()
    }

    /** Opens b1 at its first chapter and waits until the server's ads and task bar are in. */
    private fun open(): ReadBookActivity {
        val intent = ReadBookActivity.createStartIntent(app, ReadIntentionData("b1", "", 0, 0))!!
        val reader = Robolectric.buildActivity(ReadBookActivity::class.java, intent).also { controllers += it }.setup().get()
        runMainLooperUntil {
            ReadBookActivity.getReadBookInfo(reader).hasFooterAd() &&
                reader.findViewById<View>(R.id.readBottomTaskGroupView).visibility == View.VISIBLE
        }
        runMainLooperUntil(500) { false }
        return reader
    }

    private val ReadBookActivity.bannerText: String?
        get() = (findViewById<FrameLayout>(R.id.footerAdContainer).getChildAt(0) as? ViewGroup)
            ?.let { (it.getChildAt(0) as? TextView)?.text?.toString() }

    private val ReadBookActivity.taskBarMargin
        get() = (findViewById<View>(R.id.readBottomTaskGroupView).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin

    private inline fun <reified T : DialogFragment> ReadBookActivity.dialog(): T? =
        supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()

    private fun post(key: String, value: Any) {
        LiveEventBus.get<Any>(key).post(value)
        runMainLooperUntil(500) { false }
    }

    @Test
    fun theFooterBannerShowsWithConsentAndTheServersUnitLiftingTheTaskBarAndIsAbsentWhenRefused() {
        consent(false)
        val refused = open()
        assertEquals(View.GONE, refused.findViewById<View>(R.id.footerAdGroupView).visibility)
        assertEquals(0, refused.findViewById<FrameLayout>(R.id.footerAdContainer).childCount)
        assertEquals(0, refused.taskBarMargin)

        // Consent given while reading: "googleUMPChanged" loads the banner.
        consent(true)
        runMainLooperUntil { refused.bannerText == "Ad" }
        assertEquals("Ad", refused.bannerText)
        assertEquals(View.VISIBLE, refused.findViewById<View>(R.id.footerAdGroupView).visibility)

        val reader = open()
        assertEquals("Ad", reader.bannerText)
        assertEquals(View.VISIBLE, reader.findViewById<View>(R.id.footerAdGroupView).visibility)
        assertEquals(ReadBookActivity.footerAdHeight, reader.taskBarMargin)

        // The banner goes with the activity.
        val banner = reader.findViewById<FrameLayout>(R.id.footerAdContainer).getChildAt(0) as ViewGroup
        controllers.last().pause().stop().destroy()
        assertEquals(0, banner.childCount)
    }

    @Test
    fun aRewardedAdWatchedFromThePopupTaskGrantsItsRewardThroughTheServerThenTheTaskCools() {
        val reader = open()
        val coins = StubServer.rewards.size to coinsOnServer()
        post("showReadPagePopupTaskDialogFromCoolingFinished", Unit)
        val task = reader.dialog<ReadPagePopupTaskDialogFragment>()!!
        val view = task.requireView()
        assertEquals("Watch a short ad and get 10 coins.", view.findViewById<TextView>(R.id.dialogMessageView).text.toString())
        assertTrue(view.findViewById<Button>(R.id.dialogConfirmBtn).performClick())

        runMainLooperUntil { reader.dialog<ReceiveReadTaskRewardToastFragment>() != null }
        assertEquals(coins.first + 1, StubServer.rewards.size)
        assertEquals(coins.second + 10, coinsOnServer())
        val reward = reader.dialog<ReceiveReadTaskRewardToastFragment>()!!.requireView()
        assertEquals("+10 coins", reward.findViewById<TextView>(R.id.dialogMessageView).text.toString())

        // Right after an ad the task is frozen: its button waits.
        post("showReadPagePopupTaskDialogFromCoolingFinished", Unit)
        val cooling = reader.supportFragmentManager.fragments.filterIsInstance<ReadPagePopupTaskDialogFragment>().last()
        assertFalse(cooling.requireView().findViewById<Button>(R.id.dialogConfirmBtn).isEnabled)
    }

    @Test
    fun theCoolingFinishedAndDailyGiftDialogsOpenOnTheirEventsAndCoolingLeadsToTheTask() {
        val reader = open()
        post("showReadPageCoolingFinishedDialog", Unit)
        val cooling = reader.dialog<ReadPageCoolingFinishedFragment>()!!
        assertTrue(cooling.requireView().findViewById<Button>(R.id.dialogConfirmBtn).performClick())
        runMainLooperUntil(500) { false }
        assertTrue(reader.dialog<ReadPagePopupTaskDialogFragment>() != null)

        post("readPageShowDailyCoinsBundleGiftView", DailyCoinsBundleBCardInfo())
        assertTrue(reader.dialog<DailyCoinsBundleGiftDialogFragment>() != null)
    }

    @Test
    fun recommendationLinksOpenThroughTheLinkRouter() {
        val reader = open()
        val app = shadowOf(app)
        while (app.nextStartedActivity != null) Unit
        post("readPageChapterEndBookRecommendClick", "ndaction:readonline(bookid=b2&chapterindex=0&pageindex=0)")
        val book = app.nextStartedActivity
        assertEquals(ReadBookActivity::class.java.name, book.component?.className)
        assertEquals("b2", book.getStringExtra("bookId"))

        post("readPageChapterEndTextLinkRecommendClick", "https://example.com/pick")
        assertEquals(WebViewActivity::class.java.name, app.nextStartedActivity.component?.className)
        assertFalse(reader.isFinishing)
    }

    /** The user's coins as the server answers user/myInfo. */
    private fun coinsOnServer(): Int {
        val url = java.net.URL(System.getProperty(CDConfigs.SERVER_URL_PROPERTY) + "c3/v1/user/myInfo")
        val body = (url.openConnection() as java.net.HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write("{}".toByteArray()) }
            inputStream.use { it.readBytes().decodeToString() }
        }
        return JsonParser.parseString(body).asJsonObject.getAsJsonObject("data")["coins"].asInt
    }
}

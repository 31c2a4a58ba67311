/*
 * Robolectric tests drive ReadBookActivity against a stub server and check footer banner ads under
 * UMP consent, the room the banner takes from the task bar and page text, rewarded ads from the
 * task popup and the pay hint, and the chapter-end lines with their handlers. Each test sets
 * consent, opens book b1 through helpers that spin the main looper until the server's data has
 * arrived, then sends touches, keys or LiveEventBus posts and asserts on views, dialog fragments
 * and what StubServer recorded. Every built activity goes into controllers so that the @After step
 * can close it, clear the user and announce the consent state again before the next test.
 */
package com.tormelin.ereader.ui.activity

import android.view.KeyEvent
import android.view.MotionEvent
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
import com.tormelin.ereader.model.ReadIntentionData
import com.tormelin.ereader.readerengine.page.APageLoader
import com.tormelin.ereader.readerengine.page.PageView
import com.tormelin.ereader.readerengine.page.additionalpage.AdditionalTxtLineView
import com.tormelin.ereader.closeAll
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.ui.fragment.ReadPageCoolingFinishedFragment
import com.tormelin.ereader.ui.fragment.ReadPagePopupTaskDialogFragment
import com.tormelin.ereader.ui.fragment.DailyCoinsBundleGiftDialogFragment
import com.tormelin.ereader.ui.fragment.ReceiveReadTaskRewardToastFragment
import com.tormelin.ereader.ui.fragment.ReceiveReadTaskRewardWatchAdFragment
import com.tormelin.ereader.useStubServer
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ReadBookAdsTest {

    companion object {
        /**
         * Starts the stub server once for the class. The refused-consent end test swaps its data
         * and calls useStubServer() again in a finally block, so later tests get the default data
         * back.
         */
        @BeforeClass
        @JvmStatic
        fun server() = useStubServer()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<ReadBookActivity>>()

    @After
    fun closeReaders() {
        closeAll(controllers)
        // The user is cleared and the change is posted after the readers close, so the next test
        // does not inherit a user with hasUmp from consent(false).
        UserManager.user = null
        GoogleUMPManager.postCanRequestAdsChanged()
    }

    /** A user whose ads wait for UMP consent and who refused it, or a user without UMP. */
    private fun consent(allowed: Boolean) {
        UserManager.user = if (allowed) null else User(hasUmp = true)
        // The consent information is reset in both branches, so a consent stored by an earlier
        // test cannot make a refused case show ads.
        UserMessagingPlatform.getConsentInformation(app).reset()
        // The open reader reacts to this post, as the consent test relies on: a reader opened
        // while consent was refused gets its banner once consent(true) runs.
        GoogleUMPManager.postCanRequestAdsChanged()
    }

    /** Opens b1 at its first chapter (at page) and waits until the server's ads and task bar are in. */
    private fun open(page: Int = 0): ReadBookActivity {
        // The trailing !! fails the test at once if no start intent can be built.
        val intent = ReadBookActivity.createStartIntent(app, ReadIntentionData("b1", "", 0, page))!!
        val reader = Robolectric.buildActivity(ReadBookActivity::class.java, intent).also { controllers += it }.setup().get()
        // The wait needs hasFooterAd even when consent is refused, so the book info holds the
        // server's ad either way and only the banner view depends on consent. The Boolean result
        // is not checked here, so a wait that ends unmet shows up in the test's later assertions.
        runMainLooperUntil {
            ReadBookActivity.getReadBookInfo(reader).hasFooterAd() &&
                reader.findViewById<View>(R.id.readBottomTaskGroupView).visibility == View.VISIBLE
        }
        // The predicate never holds, so this runs the looper for the whole 500 and lets posted
        // layout and callbacks settle before the caller asserts.
        runMainLooperUntil(500) { false }
        return reader
    }

    /**
     * Null when the container has no child, or when its first child is not a ViewGroup whose first
     * child is a TextView. Refused cases therefore read null instead of throwing.
     */
    private val ReadBookActivity.bannerText: String?
        get() = (findViewById<FrameLayout>(R.id.footerAdContainer).getChildAt(0) as? ViewGroup)
            ?.let { (it.getChildAt(0) as? TextView)?.text?.toString() }

    /**
     * The cast throws if the task bar's layout params carry no margins. The tests expect 0 without
     * a banner and footerAdHeight with one.
     */
    private val ReadBookActivity.taskBarMargin
        get() = (findViewById<View>(R.id.readBottomTaskGroupView).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin

    /**
     * Returns the first attached fragment of type T, or null when there is none. Only the
     * activity's own fragment manager is searched.
     */
    private inline fun <reified T : DialogFragment> ReadBookActivity.dialog(): T? =
        supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()

    private fun post(key: String, value: Any) {
        LiveEventBus.get<Any>(key).post(value)
        // Gives the bus observer time to run on the main looper before the caller looks for the
        // dialog it opens.
        runMainLooperUntil(500) { false }
    }

    @Test
    fun theFooterBannerShowsWithConsentAndTheServersUnitLiftingTheTaskBarAndIsAbsentWhenRefused() {
        consent(false)
        val refused = open()
        assertEquals(View.GONE, refused.findViewById<View>(R.id.footerAdGroupView).visibility)
        assertEquals(0, refused.findViewById<FrameLayout>(R.id.footerAdContainer).childCount)
        // With no banner, the task bar keeps a bottom margin of 0.
        assertEquals(0, refused.taskBarMargin)

        // Consent given while reading: "googleUMPChanged" loads the banner.
        consent(true)
        // The reader that was opened while consent was refused loads the banner now, without being
        // reopened.
        runMainLooperUntil { refused.bannerText == "Ad" }
        assertEquals("Ad", refused.bannerText)
        assertEquals(View.VISIBLE, refused.findViewById<View>(R.id.footerAdGroupView).visibility)

        val reader = open()
        assertEquals("Ad", reader.bannerText)
        assertEquals(View.VISIBLE, reader.findViewById<View>(R.id.footerAdGroupView).visibility)
        // With a banner, the task bar is lifted by exactly the banner's height.
        assertEquals(ReadBookActivity.footerAdHeight, reader.taskBarMargin)

        // The banner goes with the activity.
        val banner = reader.findViewById<FrameLayout>(R.id.footerAdContainer).getChildAt(0) as ViewGroup
        // The last controller is the second reader, opened after consent was given.
        controllers.last().pause().stop().destroy()
        assertEquals(0, banner.childCount)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPagesLastLineEndsAboveTheTaskBarOverTheBannerAndTheNextPageGoesOnFromIt() {
        consent(true)
        val reader = open()
        // Reads the private pageLoader field by reflection. Renaming that field breaks this test.
        val loader = ReadBookActivity::class.java.getDeclaredField("pageLoader").apply { isAccessible = true }.get(reader) as APageLoader
        val view = reader.findViewById<PageView>(R.id.pageView)
        val bar = reader.findViewById<View>(R.id.readBottomTaskGroupView)
        val last = loader.currentPage()!!.lines.last()
        // last.top minus the negative ascent gives the baseline, and the descent is added on top
        // of that. For example, a text area top of 40, line top 500, ascent -20 and descent 5 give
        // 40 + 500 + 20 + 5 = 565, which must not pass bar.top.
        val bottom = view.textArea().top + last.top - view.textPaint.ascent() + view.textPaint.descent()
        assertTrue("the last line ends at $bottom, the bar starts at ${bar.top}", bottom <= bar.top)

        val root = reader.window.decorView
        // A tap at 90% of the width and 10% of the height hits the right edge above the bar and
        // turns forward.
        reader.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, root.width * 0.9f, root.height * 0.1f, 0))
        reader.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, root.width * 0.9f, root.height * 0.1f, 0))
        // Position 1 is the second page.
        runMainLooperUntil { loader.getCurrentPagePos() == 1 }
        val next = loader.currentPage()!!.lines.first()
        // The text from the end of the old page's last line to the start of the new page's first
        // line must be blank, so no words are dropped at the page break. Both pages must lie in
        // the same chapter for the offsets to be comparable.
        val between = loader.currentChapter()!!.text!!.substring(last.offset + last.text.length, next.offset)
        assertTrue("skipped: \"$between\"", between.isBlank())
    }

    @Test
    fun aTurnIntoAPayHintTakesTheFooterBannerAndItsRoomAwayAndATurnBackBringsThem() {
        consent(true)
        val reader = open()
        val banner = reader.findViewById<View>(R.id.footerAdContainer)
        val group = reader.findViewById<View>(R.id.footerAdGroupView)
        val page = reader.findViewById<PageView>(R.id.pageView)
        // Volume keys, as a focused button takes the space key.
        fun key(code: Int) {
            reader.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            reader.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            // Lets each page turn finish before the next key or check.
            runMainLooperUntil(300) { false }
        }
        // Presses forward at most six times and stops as soon as the locked chapter is reached. If
        // six presses are not enough, the next assertion fails.
        repeat(6) { if (!reader.isChapterLocked) key(KeyEvent.KEYCODE_VOLUME_DOWN) }
        // A group height of 0 shows the banner's room is gone and not just its content.
        // coveredBottom 0 then means the page text may use that space.
        assertTrue(runMainLooperUntil { reader.isChapterLocked && group.height == 0 })
        assertEquals(View.GONE, banner.visibility)
        assertEquals(0, page.coveredBottom)

        // One press back leaves the locked chapter, so the banner and the room it covers return
        // together.
        key(KeyEvent.KEYCODE_VOLUME_UP)
        assertTrue(runMainLooperUntil { !reader.isChapterLocked && group.height == ReadBookActivity.footerAdHeight })
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(ReadBookActivity.footerAdHeight, page.coveredBottom)
    }

    @Test
    fun aRewardedAdWatchedFromThePopupTaskGrantsItsRewardThroughTheServerThenTheTaskCools() {
        val reader = open()
        // Snapshot of the server's reward count and coin balance before the ad, compared after it.
        val coins = StubServer.rewards.size to coinsOnServer()
        post("showReadPagePopupTaskDialogFromCoolingFinished", Unit)
        val task = reader.dialog<ReadPagePopupTaskDialogFragment>()!!
        val view = task.requireView()
        assertEquals("Watch a short ad and get 10 coins.", view.findViewById<TextView>(R.id.dialogMessageView).text.toString())
        // performClick returns true only when the button has a click listener.
        assertTrue(view.findViewById<Button>(R.id.dialogConfirmBtn).performClick())

        runMainLooperUntil { reader.dialog<ReceiveReadTaskRewardToastFragment>() != null }
        assertEquals(coins.first + 1, StubServer.rewards.size)
        // One reward request is recorded and it adds exactly 10 coins.
        assertEquals(coins.second + 10, coinsOnServer())
        val reward = reader.dialog<ReceiveReadTaskRewardToastFragment>()!!.requireView()
        assertEquals("+10 coins", reward.findViewById<TextView>(R.id.dialogMessageView).text.toString())

        // Right after an ad the task is frozen: its button waits.
        post("showReadPagePopupTaskDialogFromCoolingFinished", Unit)
        // The last matching fragment is taken instead of dialog(), because dialog() returns the
        // first one and the earlier popup can still be in the list.
        val cooling = reader.supportFragmentManager.fragments.filterIsInstance<ReadPagePopupTaskDialogFragment>().last()
        assertFalse(cooling.requireView().findViewById<Button>(R.id.dialogConfirmBtn).isEnabled)
    }

    @Test
    fun theCoolingFinishedDialogOpensOnItsEventAndLeadsToTheTask() {
        val reader = open()
        post("showReadPageCoolingFinishedDialog", Unit)
        val cooling = reader.dialog<ReadPageCoolingFinishedFragment>()!!
        // The cooling-finished dialog's confirm button should open the task popup.
        assertTrue(cooling.requireView().findViewById<Button>(R.id.dialogConfirmBtn).performClick())
        runMainLooperUntil(500) { false }
        assertTrue(reader.dialog<ReadPagePopupTaskDialogFragment>() != null)
    }

    @Test
    fun thePreviewsAdWatchedToTheEndIsRewardedByTheServerWhichOffersOneMoreAndTheTaskCools() {
        consent(true)
        // Chapter index 1 opens a locked chapter, so a pay hint with a watch-ad button appears.
        val intent = ReadBookActivity.createStartIntent(app, ReadIntentionData("b1", "", 1, 0))!!
        val reader = Robolectric.buildActivity(ReadBookActivity::class.java, intent).also { controllers += it }.setup().get()
        // Typed as nullable because the pay hint may not be inflated yet while the looper is
        // polled.
        runMainLooperUntil { reader.findViewById<View?>(R.id.payHintWatchAdButton)?.visibility == View.VISIBLE }
        val button = reader.findViewById<TextView>(R.id.payHintWatchAdButton)
        assertTrue(button.performClick())
        assertTrue(runMainLooperUntil { reader.dialog<ReceiveReadTaskRewardWatchAdFragment>() != null })
        // The server saw the reward under the half-screen position.
        assertEquals("screen_half_reward", StubServer.rewards.last()["position"].asString)
        val reward = reader.dialog<ReceiveReadTaskRewardWatchAdFragment>()!!.requireView()
        assertEquals("+10 coins", reward.findViewById<TextView>(R.id.dialogMessageView).text.toString())
        // After the reward, the button shows the cooling text formatted with 100.
        assertEquals(app.getString(R.string.read_page_pay_hint_watch_ad_cooling, 100), button.text.toString())
    }

    /** Opens b1 at its first chapter's third page and, unless its end fits there, turns to the page after. */
    private fun openChapterEnd(): ReadBookActivity {
        // Page 2 is the chapter's third page. The wait that follows makes sure the chapter-end
        // data has loaded before the page is inspected.
        val reader = open(page = 2)
        runMainLooperUntil { ReadBookActivity.getReadBookInfo(reader).getChapterByChapterIndex(0)?.chapterEndPushPage != null }
        runMainLooperUntil(500) { false }
        // No end lines means the chapter's end did not fit on this page. A tap at 90% width and
        // 75% height turns forward, and the helper then waits for the lines to appear.
        if (reader.endLines.isEmpty()) {
            val root = reader.window.decorView
            val (x, y) = root.width * 0.9f to root.height * 0.75f
            reader.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
            reader.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
            runMainLooperUntil { reader.endLines.isNotEmpty() }
        }
        runMainLooperUntil(500) { false }
        return reader
    }

    /**
     * Casts every child of the attach container. Any child that is not an AdditionalTxtLineView
     * throws, and an empty container gives an empty list.
     */
    private val ReadBookActivity.endLines
        get() = findViewById<ViewGroup>(R.id.attachPageViewContainer).let { c -> (0 until c.childCount).map { c.getChildAt(it) as AdditionalTxtLineView } }

    /** The first text inside view. */
    private fun text(view: View): String? = when (view) {
        is TextView -> view.text.toString().substringBefore(" · ends in")
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { text(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Pops the next started activity and formats it as the simple class name plus its url or
     * bookId extra, for example "ReadBookActivity b2".
     */
    private fun opened() = shadowOf(app).nextStartedActivity.let { it.component?.className?.substringAfterLast('.') + " " + (it.getStringExtra("url") ?: it.getStringExtra("bookId")) }

    @Test
    fun aChaptersLastPageShowsItsEndInOrderAndEachLineReachesItsHandler() {
        consent(true)
        val reader = openChapterEnd()
        val lines = reader.endLines
        assertEquals(
            listOf("30 coins a day for a week · US$2.99", "You may also like: Salt and Cinnamon", "Daily bonus: sign in for coins", "Advertisement", "Ad", "Remove ads"),
            lines.map { text(it) },
        )
        // On the chapter's last page, one under another; the reader's bottom bar makes way.
        assertEquals(ReadBookActivity.getBottomPopView(reader).readProgressView.max, ReadBookActivity.getReadBookInfo(reader).currentChapterPageIndex)
        // Every line must end above the top of the line after it.
        lines.zipWithNext { a, b -> assertTrue(a.lineRect.bottom <= b.lineRect.top) }
        assertEquals(View.GONE, reader.findViewById<View>(R.id.readBottomTaskGroupView).visibility)
        // The bundle offer's exposure reaches the server with its cost key.
        assertTrue(runMainLooperUntil { StubServer.exposures.any { it["costKeys"]?.asString == "end-b1c1-bundle" } })

        val base = System.getProperty(CDConfigs.SERVER_URL_PROPERTY)
        // Drains the started-activity queue, so opened() sees only what the clicks below launch.
        while (shadowOf(app).nextStartedActivity != null) Unit
        // Each key is an index into the end lines and each value is the screen that line's first
        // child must open.
        mapOf(1 to "ReadBookActivity b2", 2 to "WebViewActivity ${base}page/welfare.html", 5 to "WebViewActivity ${base}page/remove-ads.html")
            .forEach { (line, screen) ->
                assertTrue(lines[line].getChildAt(0).performClick())
                runMainLooperUntil(500) { false }
                assertEquals(screen, opened())
            }

        // The task entry, drawn under the last line.
        val entryY = lines.last().lineRect.bottom + 28 * reader.resources.displayMetrics.density
        reader.findViewById<View>(R.id.pageView).let { page ->
            page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, page.width / 2f, entryY, 0))
            page.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, page.width / 2f, entryY, 0))
        }
        runMainLooperUntil(500) { false }
        assertEquals("WebViewActivity ${base}page/tasks.html", opened())

        // The offer pays as the shop does: a store pack fails here.
        assertTrue(lines[0].getChildAt(0).performClick())
        assertTrue(runMainLooperUntil { ShadowToast.getTextOfLatestToast() == "Payment failed" })

        // The bundle's extra gifts open the gift dialog.
        assertTrue(lines[0].getChildAt(1).performClick())
        assertTrue(runMainLooperUntil { reader.dialog<DailyCoinsBundleGiftDialogFragment>() != null })
    }

    @Test
    fun withConsentRefusedTheEndHasNoAdAndAnOffersCountdownEndWithdrawsIt() {
        // Copies the stub data and gives the offer's bonus a short ActLeftTime so its countdown
        // ends during the test. The stub server is then restarted on a temporary copy of that
        // data.
        val data = JsonParser.parseString(File("stubs/server/data.json").readText()).asJsonObject
        data.getAsJsonObject("chapterEndPush").getAsJsonObject("b1").getAsJsonObject("b1c1").getAsJsonObject("chapterEndTagChargeInfo")
            .getAsJsonObject("newBonusInfo").addProperty("ActLeftTime", 3)
        useStubServer(File.createTempFile("stub-data", ".json").apply { deleteOnExit(); writeText(data.toString()) })
        try {
            consent(false)
            val reader = openChapterEnd()
            assertEquals(
                listOf("30 coins a day for a week · US$2.99", "You may also like: Salt and Cinnamon", "Daily bonus: sign in for coins", "Remove ads"),
                reader.endLines.map { text(it) },
            )
            // At the countdown's end the reader asks again, and the server has withdrawn the offer.
            assertTrue(runMainLooperUntil { reader.endLines.size == 3 })
            assertEquals("You may also like: Salt and Cinnamon", text(reader.endLines[0]))
        } finally {
            useStubServer()
        }
    }

    /** The user's coins as the server answers user/myInfo. */
    private fun coinsOnServer(): Int {
        // Posts an empty JSON object to myInfo and reads data.coins. HttpURLConnection's
        // inputStream throws on an error status, which fails the calling test.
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

/*
 * Robolectric tests check that the reader's buying paths change what StubServer records and what
 * the page shows. They cover the unlock event, the bulk-buy dialog and its confirm step, pay-hint
 * buttons, recharge results, unpaid web orders, unlock-expiry tips and auto-buy. @Before resets
 * purchased chapters, auto-buy books and coins to 120, so each test's coin sums start from the
 * same base, and @After closes every reader still in controllers. A test opens a book at a chapter
 * index, triggers a path by LiveEventBus post, click or tap, waits with awaitText for a word that
 * is absent while the chapter is locked, then asserts the server's coins and purchased set.
 */
package com.tormelin.ereader.ui.activity

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.ChapterEndPushPage
import com.tormelin.ereader.model.LocalH5RechargeRequestItem
import com.tormelin.ereader.model.LocalPurchasedChapterInfo
import com.tormelin.ereader.model.LocalRechargeResult
import com.tormelin.ereader.model.ReadIntentionData
import com.tormelin.ereader.pay.PayResultCheckDialogFragment
import com.tormelin.ereader.pay.RechargeShopActivity
import com.tormelin.ereader.readerengine.model.ReadPageChapterInfo
import com.tormelin.ereader.readerengine.page.APageLoader
import com.tormelin.ereader.closeAll
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.ui.fragment.BulkBuyDialogFragment
import com.tormelin.ereader.ui.fragment.ReadPageRechargeDialogFragment
import com.tormelin.ereader.useStubServer
import com.tormelin.ereader.widget.CommonDialog
import com.tormelin.ereader.widget.CommonTipDialog
import com.tormelin.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ReadBookBuyTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = useStubServer()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<ReadBookActivity>>()

    @Before
    fun freshUser() {
        // The server's state outlives each test, so it is reset before every test.
        StubServer.purchasedChapters.clear()
        StubServer.autoBuyBooks.clear()
        StubServer.coins = 120
    }

    @After
    fun closeReaders() {
        closeAll(controllers)
    }

    /** Opens the reader at the chapter and waits until its page is laid out. */
    private fun open(bookId: String, chapter: Int): ReadBookActivity {
        val intent = ReadBookActivity.createStartIntent(app, ReadIntentionData(bookId, "", chapter, 0))!!
        // The controller is recorded before any assertion can fail, so @After still closes it.
        val activity = Robolectric.buildActivity(ReadBookActivity::class.java, intent).also { controllers += it }.setup().get()
        // The open must succeed. Chapter index 1 of b1 must report the id "b1c2", because ids
        // count from 1.
        assertTrue(runMainLooperUntil { activity.pageText.isNotEmpty() && ReadBookActivity.getChapterId(activity) == "${bookId}c${chapter + 1}" })
        return activity
    }

    /** The text of the page shown. */
    private val ReadBookActivity.pageText: String
        get() = (ReadBookActivity::class.java.getDeclaredField("pageLoader").apply { isAccessible = true }.get(this) as APageLoader?)
            ?.currentPage()?.lines?.joinToString(" ") { it.text }.orEmpty()

    /**
     * The !! fails the test if the book info has no chapter at that index.
     */
    private fun ReadBookActivity.chapter(index: Int): ReadPageChapterInfo =
        ReadBookActivity.getReadBookInfo(this).getChapterByChapterIndex(index)!!

    private fun ReadBookActivity.awaitText(word: String) {
        runMainLooperUntil { word in pageText }
        // The page text is the failure message, so a timeout shows what the page held instead.
        assertTrue(pageText, word in pageText)
    }

    /** Taps the right edge near the top, above a locked page's pay hint. */
    private fun ReadBookActivity.tapRightEdge() {
        val root = window.decorView
        // Real uptime timestamps are used, with the up event 50 ms after the down event, and the
        // looper runs 1000 afterwards so the turn can complete.
        val (x, y, time) = Triple(root.width * 0.9f, root.height * 0.1f, android.os.SystemClock.uptimeMillis())
        dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_UP, x, y, 0))
        runMainLooperUntil(1000) { false }
    }

    /**
     * Each call consumes one started intent, so repeated calls walk the queue.
     */
    private fun nextOpened(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Collects the views under this one whose text matches, for checking dialog content.
     */
    private fun View.findViewsWithText(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    @Test
    fun unlockingAChapterWithEnoughCoinsShowsItsTextAndTakesItsPriceAndWithTooFewOpensTheRechargeShop() {
        // Five coins cannot pay the 20-coin chapter, so the unlock must send the reader to the
        // recharge shop and take nothing.
        StubServer.coins = 5
        val activity = open("b1", 1)
        assertFalse("twice" in activity.pageText)
        LiveEventBus.get("readPageUnlockCurrentChapter", ReadPageChapterInfo::class.java).post(activity.chapter(1))
        runMainLooperUntil(3000) { false }
        assertEquals(RechargeShopActivity::class.java.name, nextOpened()?.component?.className)
        assertEquals(5, StubServer.coins)
        assertFalse("twice" in activity.pageText)

        StubServer.coins = 120
        LiveEventBus.get("readPageUnlockCurrentChapter", ReadPageChapterInfo::class.java).post(activity.chapter(1))
        activity.awaitText("twice")
        // 120 - 20 = 100, which is the chapter's price.
        assertEquals(100, StubServer.coins)
        assertTrue("b1c2" in StubServer.purchasedChapters)
    }

    @Test
    fun aConfirmedBulkBuyMakesEveryLockedChapterLeftReadable() {
        val activity = open("b1", 1)
        ReadBookActivity.onBulkBuyClick(activity, View(activity))
        runMainLooperUntil {
            // Waits for the confirm button to be enabled, not just for the dialog to exist.
            activity.supportFragmentManager.fragments.filterIsInstance<BulkBuyDialogFragment>().firstOrNull()
                ?.view?.findViewById<Button>(R.id.dialogConfirmBtn)?.isEnabled == true
        }
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<BulkBuyDialogFragment>().single()
        assertTrue(dialog.requireView().findViewById<Button>(R.id.dialogConfirmBtn).performClick())
        // The confirm step asks before anything is bought.
        runMainLooperUntil { (ShadowDialog.getLatestDialog() as? CommonDialog)?.isShowing == true }
        val confirm = ShadowDialog.getLatestDialog() as CommonDialog
        // Nothing is charged before the second confirmation.
        assertEquals(120, StubServer.coins)
        assertTrue(confirm.findViewById<Button>(R.id.dialogConfirmBtn).performClick())
        activity.awaitText("twice")
        assertEquals(setOf("b1c2", "b1c3"), StubServer.purchasedChapters.toSet())
        // The two remaining chapters cost 40 together, so 120 - 40 = 80. The third chapter's
        // download URL shows it is now readable.
        assertEquals(80, StubServer.coins)
        assertNotNull(activity.chapter(2).chapter.downloadUrl)
    }

    /** Opens the bulk-buy dialog and taps its choice that reads text. */
    private fun ReadBookActivity.bulkBuyChoice(text: String) {
        ReadBookActivity.onBulkBuyClick(this, View(this))
        runMainLooperUntil {
            supportFragmentManager.fragments.filterIsInstance<BulkBuyDialogFragment>().firstOrNull()
                ?.view?.findViewById<ViewGroup>(R.id.dialogChoicesView)?.childCount?.let { it > 0 } == true
        }
        val choices = supportFragmentManager.fragments.filterIsInstance<BulkBuyDialogFragment>().single()
            .requireView().findViewById<ViewGroup>(R.id.dialogChoicesView)
        // single{} fails unless exactly one choice carries that text.
        assertTrue((0 until choices.childCount).map { choices.getChildAt(it) as Button }.single { it.text == text }.performClick())
    }

    @Test
    fun buyingTheWholeBookFromTheBulkDialogMakesEveryPaidChapterReadable() {
        val activity = open("b1", 1)
        activity.bulkBuyChoice("Buy the whole book")
        activity.awaitText("twice")
        assertEquals(setOf("b1c2", "b1c3"), StubServer.purchasedChapters.toSet())
        assertEquals(80, StubServer.coins)
        assertNotNull(activity.chapter(2).chapter.downloadUrl)
    }

    @Test
    fun unlockingTheNextChapterFromTheBulkDialogUnlocksExactlyThatOneAfterTheConfirmStep() {
        val activity = open("b1", 1)
        // data.json offers 1, 5 and 10; b1 has two chapters left, so only 1 shows.
        activity.bulkBuyChoice("Unlock the next chapter")
        runMainLooperUntil { (ShadowDialog.getLatestDialog() as? CommonDialog)?.isShowing == true }
        assertTrue((ShadowDialog.getLatestDialog() as CommonDialog).findViewById<Button>(R.id.dialogConfirmBtn).performClick())
        activity.awaitText("twice")
        assertEquals(setOf("b1c2"), StubServer.purchasedChapters.toSet())
        // Only one chapter is charged: 120 - 20.
        assertEquals(100, StubServer.coins)
    }

    /** Taps the control of the pay hint shown. */
    private fun ReadBookActivity.tapPayHint(id: Int) {
        // Searches inside the attach container so the id resolves to the pay hint's control. The
        // click must have a listener.
        assertTrue(findViewById<View>(R.id.attachPageViewContainer).findViewById<View>(id).performClick())
        runMainLooperUntil(500) { false }
    }

    private fun closeReader() = controllers.removeAt(0).pause().stop().destroy()

    @Test
    fun theNewbieAndCouponUnlocksShowTheChapterWithTheServersCoinsUntilUsedUp() {
        val activity = open("b1", 1)
        activity.tapPayHint(R.id.payHintNewbieUnlockButton)
        activity.awaitText("twice")
        // The newbie unlock costs no coins.
        assertEquals("Unlocked free as a new reader. You have 120 coins.", ShadowToast.getTextOfLatestToast())
        closeReader()

        // The newbie's unlock is used up; a coupon unlocks the next chapter.
        val next = open("b1", 2)
        val hint = next.findViewById<View>(R.id.attachPageViewContainer)
        assertEquals(View.GONE, hint.findViewById<View>(R.id.payHintNewbieUnlockButton).visibility)
        assertEquals("Unlock with a coupon (2 left)", hint.findViewById<TextView>(R.id.payHintCouponUnlockButton).text.toString())
        next.tapPayHint(R.id.payHintCouponUnlockButton)
        next.awaitText("counting")
        assertEquals("Unlocked with a coupon. You have 120 coins.", ShadowToast.getTextOfLatestToast())
        // The newbie unlock is recorded as a purchase too, so both chapters are in the set while
        // the coins stay at 120.
        assertEquals(setOf("b1c2", "b1c3"), StubServer.purchasedChapters.toSet())
        assertEquals(120, StubServer.coins)
    }

    @Test
    fun theBulkDiscountBuysItsChaptersAndBuyAllEveryChapterLeft() {
        // The discount buys both remaining b1 chapters for 40.
        open("b1", 1).apply { tapPayHint(R.id.payHintBulkDiscountButton) }.awaitText("twice")
        assertEquals(setOf("b1c2", "b1c3"), StubServer.purchasedChapters.toSet())
        assertEquals(80, StubServer.coins)
        closeReader()

        open("b2", 1).apply { tapPayHint(R.id.payHintBuyAllButton) }.awaitText("stayed")
        assertTrue(StubServer.purchasedChapters.containsAll(listOf("b2c2", "b2c3")))
        // The second book's remaining chapters cost another 40: 80 - 40 = 40.
        assertEquals(40, StubServer.coins)
    }

    @Test
    fun theBuyNowOfferReportsItsExposureAndItsCloseHidesItForTheBook() {
        // Exposures are cleared first, so the wait below only matches this reader's report.
        StubServer.exposures.clear()
        val activity = open("b1", 1)
        assertTrue(runMainLooperUntil { StubServer.exposures.any { it["chapterId"]?.asString == "b1c2" } })
        val offer = activity.findViewById<View>(R.id.payHintBuyNowGroup)
        assertEquals(View.VISIBLE, offer.visibility)
        activity.tapPayHint(R.id.payHintBuyNowCloseView)
        assertEquals(View.GONE, offer.visibility)
        // The next chapter's pay hint no longer offers it.
        repeat(3) { if (ReadBookActivity.getChapterId(activity) == "b1c2") activity.tapRightEdge() }
        assertEquals("b1c3", ReadBookActivity.getChapterId(activity))
        // The new pay hint may not be inflated yet when the chapter id changes.
        runMainLooperUntil { activity.findViewById<View>(R.id.payHintBuyNowGroup) != null }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.payHintBuyNowGroup).visibility)
    }

    @Test
    fun thePayHintsQuestionShopRechargeCentreAndLinkReachTheirHandlers() {
        val activity = open("b1", 1)
        val hint = activity.findViewById<View>(R.id.attachPageViewContainer)
        fun click(id: Int) {
            assertTrue(hint.findViewById<View>(id).performClick())
            runMainLooperUntil(500) { false }
        }
        click(R.id.payHintQuestionView)
        val desc = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(desc.findViewsWithText("Each locked chapter costs its price in coins; coins bought never expire.").isNotEmpty())
        ShadowDialog.getLatestDialog().dismiss()
        // Drains earlier launches so each click below is matched with its own intent.
        while (nextOpened() != null) Unit
        click(R.id.payHintCoinShopButton)
        assertEquals(RechargeShopActivity::class.java.name, nextOpened()?.component?.className)
        click(R.id.payHintRechargeCenterButton)
        assertEquals(RechargeShopActivity::class.java.name, nextOpened()?.component?.className)
        click(R.id.payHintNdActionView)
        assertTrue(nextOpened()!!.getStringExtra("url")!!.endsWith("page/welfare.html"))
    }

    @Test
    fun theChapterEndOfferIsReloadedAfterARechargeFromIt() {
        val activity = open("b1", 1)
        // Counts the chapter-end requests made so far, so the wait below needs one more.
        val ends = StubServer.requestedPaths.count { it == "c3/v1/comment/endChapterPush" }
        // An empty ChapterEndPushPage stands in for an offer already shown. The recharge with code
        // 105 must then reload it from the server.
        activity.chapter(1).chapterEndPushPage = ChapterEndPushPage()
        LiveEventBus.get("rechargeSuccess", LocalRechargeResult::class.java).post(LocalRechargeResult(105, ""))
        assertTrue(runMainLooperUntil { StubServer.requestedPaths.count { it == "c3/v1/comment/endChapterPush" } > ends })
    }

    @Test
    fun aRechargeDoneForAChapterBuysItAndOneForTheBookBuysTheBook() {
        val activity = open("b1", 1)
        // 106 asks for the half-screen recharge offer again; the next recharge closes it.
        LiveEventBus.get("rechargeSuccess", LocalRechargeResult::class.java).post(LocalRechargeResult(106, ""))
        runMainLooperUntil { activity.supportFragmentManager.fragments.any { it is ReadPageRechargeDialogFragment } }
        val offer = activity.supportFragmentManager.fragments.filterIsInstance<ReadPageRechargeDialogFragment>().single()
        assertEquals(
            "This chapter costs 20 coins. You have 120 coins.",
            offer.requireView().findViewById<TextView>(R.id.dialogMessageView).text.toString()
        )
        // Code 100 buys the chapter and closes the offer.
        LiveEventBus.get("rechargeSuccess", LocalRechargeResult::class.java).post(LocalRechargeResult(100, ""))
        activity.awaitText("twice")
        assertTrue(activity.supportFragmentManager.fragments.none { it is ReadPageRechargeDialogFragment })
        assertEquals(setOf("b1c2"), StubServer.purchasedChapters.toSet())
        // This reader stays in controllers after being destroyed here.
        controllers.single().pause().stop().destroy()

        val second = open("b2", 1)
        LiveEventBus.get("rechargeSuccess", LocalRechargeResult::class.java).post(LocalRechargeResult(101, ""))
        second.awaitText("neighbours stayed")
        assertTrue(StubServer.purchasedChapters.containsAll(listOf("b2c2", "b2c3")))
        // 120 minus 20 for b1c2 minus 40 for b2's two chapters leaves 60.
        assertEquals(120 - 20 - 40, StubServer.coins)
    }

    @Test
    fun anUnpaidWebOrderLeavesTheChapterLockedAndSaysSoOnReturn() {
        val activity = open("b1", 1)
        LiveEventBus.get<LocalH5RechargeRequestItem>("readPageSaveLocalH5RechargeRequestItem")
            .post(LocalH5RechargeRequestItem(15, "web-order-1", 100, ""))
        runMainLooperUntil(300) { false }
        val controller = controllers.single()
        // Pausing and resuming stands for returning from the web payment, which triggers the order
        // check.
        controller.pause().resume()
        runMainLooperUntil { activity.supportFragmentManager.fragments.any { it is PayResultCheckDialogFragment } }
        assertTrue(activity.supportFragmentManager.fragments.any { it is PayResultCheckDialogFragment })
        assertFalse("twice" in activity.pageText)
        assertTrue(StubServer.purchasedChapters.isEmpty())
    }

    @Test
    fun anExpiredUnlockShowsItsTipAndAnUnknownUnlockTypeNone() {
        val activity = open("b1", 1)
        // Unlock type 2 must not show the expiry tip. Type 1 with the same expiry days must show
        // it.
        activity.getViewModel().purchasedInfoData.value = LocalPurchasedChapterInfo(unlockType = 2, unlockExpireDays = 3)
        runMainLooperUntil(300) { false }
        assertFalse(ShadowDialog.getLatestDialog() is CommonTipDialog)
        activity.getViewModel().purchasedInfoData.value = LocalPurchasedChapterInfo(unlockType = 1, unlockExpireDays = 3)
        runMainLooperUntil(300) { false }
        val tip = ShadowDialog.getLatestDialog() as CommonTipDialog
        assertTrue(tip.isShowing)
        assertEquals(
            "This chapter was unlocked with free coins for 3 days, and that time is over.",
            tip.findViewById<TextView>(R.id.dialogMessageView).text.toString()
        )
        // Confirming the tip dismisses it.
        assertTrue(tip.findViewById<Button>(R.id.dialogConfirmBtn).performClick())
        assertFalse(tip.isShowing)
    }

    @Test
    fun withAutoBuyOnTurningIntoAPaidChapterBuysIt() {
        val activity = open("b3", 0)
        // Posting 0 turns auto-buy on for this book, and the server records it.
        LiveEventBus.get("readPageUpdateAutoBulkBuyStatus", Int::class.java).post(0)
        runMainLooperUntil { "b3" in StubServer.autoBuyBooks }
        assertTrue("b3" in StubServer.autoBuyBooks)
        // Taps on the right edge turn pages until the paid chapter opens.
        repeat(5) { if (ReadBookActivity.getChapterId(activity) == "b3c1") activity.tapRightEdge() }
        activity.awaitText("Rhee asked")
        // Entering the paid chapter charged 20 coins: 120 - 20 = 100.
        assertEquals(100, StubServer.coins)
    }
}

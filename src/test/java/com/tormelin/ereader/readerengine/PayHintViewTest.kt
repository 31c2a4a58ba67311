/*
 * Opens the reader on book b1 at its first paid chapter and checks the pay hint view shown over
 * it: the texts it fills from the server data, and the LiveEventBus events that its buy button,
 * watch-ad button, cards and auto-buy switch post. The price and coin balance are read from the
 * same data.json that the server serves, so the expected strings follow the data file. @Before
 * resets purchases, auto-buy and coins on StubServer so that every test sees the chapter locked,
 * and @After removes the observers record() added and destroys the reader if it is still alive.
 * record() returns a list that fills as events arrive, so tests read it only after letting the
 * main looper run.
 */
package com.tormelin.ereader.readerengine

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.ChapterPreviewAd
import com.tormelin.ereader.model.ReadIntentionData
import com.tormelin.ereader.readerengine.model.ReadPageChapterInfo
import com.tormelin.ereader.readerengine.model.ReadPagePayRequestItem
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.ui.activity.ReadBookActivity
import com.tormelin.ereader.useStubServer
import com.tormelin.stubserver.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PayHintViewTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = useStubServer()
    }

    /**
     * The Robolectric application, used both to build the reader's intent and to format the
     * expected strings from resources.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by openLockedChapter so that close() can end the reader; it stays null when a test never
     * opens one.
     */
    private var controller: ActivityController<ReadBookActivity>? = null
    /**
     * Kept so that close() can unregister each observer; observeForever observers would otherwise
     * stay on the bus after the test.
     */
    private val observers = mutableListOf<Pair<String, Observer<Any>>>()

    /** b1's chapter 2 (index 1), its price, and the user's coins, as data.json has them. */
    private val data = JsonParser.parseString(File("stubs/server/data.json").readText()).asJsonObject
    /**
     * Book index 0, chapter index 1: the chapter the reader opens locked.
     */
    private val price = data.getAsJsonArray("books")[0].asJsonObject.getAsJsonArray("chapters")[1].asJsonObject["price"].asInt
    private val coins = data.getAsJsonObject("user").getAsJsonObject("myInfo")["coins"].asInt

    /** What an earlier test bought or switched on is undone: the chapter is locked again. */
    @Before
    fun lockedAgain() {
        StubServer.purchasedChapters.clear()
        StubServer.autoBuyBooks.clear()
        // Restores the balance from the data file, because an earlier test's unlock may have spent
        // coins.
        StubServer.coins = coins
    }

    @After
    fun close() {
        observers.forEach { (key, o) -> LiveEventBus.get<Any>(key).removeObserver(o) }
        // Skips a reader that is already destroyed; runCatching swallows any error from the
        // lifecycle calls, so a failure here does not fail the test.
        controller?.let { c -> if (!c.get().isDestroyed) runCatching { c.pause().stop().destroy() } }
    }

    /** Opens b1 at its first paid chapter and waits for its pay hint. */
    private fun openLockedChapter(): ReadBookActivity {
        // Chapter index 1 of b1; the !! fails the test if no intent is built.
        val intent = ReadBookActivity.createStartIntent(app, ReadIntentionData("b1", "", 1, 0))!!
        val activity = Robolectric.buildActivity(ReadBookActivity::class.java, intent).also { controller = it }.setup().get()
        // Waits until the price view is shown, that is, until the hint has been laid out over the
        // page.
        runMainLooperUntil { activity.findViewById<View>(R.id.payHintPriceView)?.isShown == true }
        // A condition that is never true just runs the main looper until the limit of 500, giving
        // pending loads time to finish.
        runMainLooperUntil(500) { false }
        return activity
    }

    private fun record(key: String): MutableList<Any> {
        val got = mutableListOf<Any>()
        // Appends every value posted on the key; values are typed Any, so tests cast them to the
        // class they expect.
        val o = Observer<Any> { got += it }
        LiveEventBus.get<Any>(key).observeForever(o)
        observers += key to o
        return got
    }

    private fun ReadBookActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun `the locked chapter shows the pay hint with its price and the user's coins, and unlocking posts the chapter`() {
        val activity = openLockedChapter()
        // The expected text formats the data file's price with the same string resource the view
        // uses.
        assertEquals(app.getString(R.string.read_page_pay_hint_price, price), activity.text(R.id.payHintPriceView))
        assertEquals(app.getString(R.string.read_page_pay_hint_balance, coins), activity.text(R.id.payHintBalanceView))
        assertTrue(activity.isPayHintShowing())

        val unlocks = record("readPageUnlockCurrentChapter")
        // performClick returns true only when a click listener ran.
        assertTrue(activity.findViewById<View>(R.id.payHintBuyButton).performClick())
        runMainLooperUntil(300) { false }
        // The unlock event carries a ReadPageChapterInfo for b1c2, the locked chapter.
        assertEquals(listOf("b1c2"), unlocks.map { (it as ReadPageChapterInfo).chapter.id })
    }

    @Test
    fun `the watch-ad button shows the task's cooling percent and its tap posts the preview ad`() {
        val activity = openLockedChapter()
        val button = activity.findViewById<TextView>(R.id.payHintWatchAdButton)
        assertEquals(app.getString(R.string.read_page_pay_hint_watch_ad), button.text.toString())
        // Freezing the watch-ad task puts the button in its cooling state, and the text then shows
        // 100 percent.
        activity.freezeWatchAdTask(true)
        assertEquals(app.getString(R.string.read_page_pay_hint_watch_ad_cooling, 100), button.text.toString())

        val taps = record("readPagePayHintWatchAdTaskClick")
        assertTrue(button.performClick())
        runMainLooperUntil(300) { false }
        // Exactly one tap is posted, as a ChapterPreviewAd whose type is 3.
        assertEquals(listOf(3), taps.map { (it as ChapterPreviewAd).type })
    }

    @Test
    fun `a card's tap posts its pay item and the auto-buy switch posts the state asked for`() {
        val activity = openLockedChapter()
        val payItems = record("readPagePayHintDoPayItem")
        val autoBuy = record("readPageUpdateAutoBulkBuyStatus")

        val subs = activity.findViewById<RecyclerView>(R.id.payHintSubsList)
        val zone = activity.findViewById<RecyclerView>(R.id.payHintActivityZoneList)
        // The hint holds two subscription cards; the first one is tapped, then the first card of
        // the activity zone.
        assertEquals(2, subs.adapter!!.itemCount)
        assertTrue(subs.getChildAt(0).performClick())
        assertTrue(zone.getChildAt(0).performClick())
        runMainLooperUntil(300) { false }
        val items = payItems.map { it as ReadPagePayRequestItem }
        assertEquals(listOf("svip_month", "coins_500"), items.map { it.payRequestItem.itemId })
        // Events arrive in tap order: the subscription card first, marked as a subscription, then
        // the coin pack, which is not.
        assertEquals(listOf(true, false), items.map { it.payRequestItem.isSubscription })
        // Both items carry rechargeTarget 100 and the locked chapter's id as their extra
        // parameter.
        assertTrue(items.all { it.rechargeTarget == 100 && it.rechargeExtParam == "b1c2" })

        val switch = activity.findViewById<View>(R.id.payHintAutoBuySwitch)
        assertTrue(switch.performClick())
        assertTrue(switch.performClick())
        runMainLooperUntil(300) { false }
        // Two taps post two values: 0 for the first tap, then 1 for the second.
        assertEquals(listOf(0, 1), autoBuy)
    }
}

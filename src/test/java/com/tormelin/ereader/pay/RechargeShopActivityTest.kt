/*
 * Drives the recharge shop screen under Robolectric against StubServer and checks each payment's
 * outcome through LiveEventBus events and toasts. start() subscribes to three recharge result
 * keys, builds the activity and waits until the coin list has bound its third row, so every test
 * begins with the packs loaded. Each event is recorded as a "key orderId" string in arrival order,
 * so assertions compare whole sequences. The tests cover the listing, a store pack that fails
 * without the Play store, a web pack's pay page and order check, and a cancel offer that orders
 * again at a coupon price.
 */
package com.tormelin.ereader.pay

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.app.ereader.R
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.component.pay.google.PurchaseCallbackUtil
import com.tormelin.component.widgets.dialog.SimpleProgressDialog
import com.tormelin.ereader.model.LocalRechargeResult
import com.tormelin.ereader.repository.PayBizManagerPayCallback
import com.tormelin.ereader.repository.biz.ReadBookDataManager
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.useStubServer
import com.tormelin.ereader.web.WebViewActivity
import com.tormelin.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RechargeShopActivityTest {

    /**
     * useStubServer runs once before any test in this class, so every test talks to the same
     * server.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = useStubServer()
    }

    /**
     * Filled by the observers that start() registers: each entry is the event key and the result's
     * cdOrderId, so a result with no order id shows as "null".
     */
    private val events = mutableListOf<String>()

    private fun start(): RechargeShopActivity {
        for (key in listOf("rechargeFailed", "rechargeSuccess", "rechargeCancel")) {
            // Subscribing before the activity is built means an event posted while the shop loads
            // is still caught; observeForever needs no lifecycle owner.
            LiveEventBus.get(key, LocalRechargeResult::class.java).observeForever { events += "$key ${it.cdOrderId}" }
        }
        val activity = Robolectric.buildActivity(RechargeShopActivity::class.java).setup().get()
        val coins = activity.findViewById<RecyclerView>(R.id.coinListView)
        // Position 2 is the third row, so a bound view holder there means all three packs are laid
        // out before any test taps one.
        assertTrue(runMainLooperUntil { coins.findViewHolderForAdapterPosition(2) != null })
        return activity
    }

    /**
     * Needs the row at position to be laid out already; if it is not, the !! throws and the test
     * fails.
     */
    private fun RechargeShopActivity.tapCoinPack(position: Int) =
        findViewById<RecyclerView>(R.id.coinListView).findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    @Test
    fun theShopShowsTheServersCoinPacksAndSubscriptionCards() {
        val activity = start()
        // Read at once, because start() already waited for the coin rows; the subscription cards
        // load separately and are polled on the next line.
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.coinListView).adapter!!.itemCount)
        assertTrue(runMainLooperUntil { activity.findViewById<RecyclerView>(R.id.subsListView).adapter!!.itemCount == 2 })
    }

    @Test
    fun aStorePackEndsInPayFailedWithoutThePlayStore() {
        // Pack 1 goes through the store path, which here ends in a single failure event with no
        // order id, plus a toast.
        start().tapCoinPack(1)
        assertTrue(runMainLooperUntil { events.isNotEmpty() })
        assertEquals(listOf("rechargeFailed null"), events)
        assertEquals("Payment failed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aWebPackOpensItsPayPageAndItsOrderIsCheckedWhenThePageCloses() {
        val activity = start()
        val app = shadowOf(activity.application)
        // Repeats the web pack flow: tap pack 2, wait for the pay page started for a result, take
        // the order id after "orderId=" in its url, optionally mark it paid on the server, then
        // run the page through to destroy, which is when the shop checks the order.
        fun payAndClose(markPaid: Boolean): String {
            activity.tapCoinPack(2)
            assertTrue(runMainLooperUntil { app.peekNextStartedActivityForResult() != null })
            val page = app.nextStartedActivityForResult.intent
            assertEquals(WebViewActivity::class.java.name, page.component?.className)
            val orderId = page.getStringExtra("url")!!.substringAfter("orderId=")
            // The one exception: a test, not the stand-in server, marks an order paid.
            if (markPaid) StubServer.payOrders.getValue(orderId).addProperty("paid", true)
            Robolectric.buildActivity(WebViewActivity::class.java, page).setup().pause().stop().destroy()
            return orderId
        }

        payAndClose(markPaid = false)
        // An unpaid order produces only a toast, and the next line checks that no recharge event
        // was posted for it.
        assertTrue(runMainLooperUntil { ShadowToast.getTextOfLatestToast() == "The order is not paid" })
        assertEquals(emptyList<String>(), events)

        val paidOrder = payAndClose(markPaid = true)
        assertTrue(runMainLooperUntil { events.isNotEmpty() })
        // Only the paid order posts an event, and it carries that order's id.
        assertEquals(listOf("rechargeSuccess $paidOrder"), events)
        // A successful recharge also marks the reading data for refresh.
        assertTrue(ReadBookDataManager.isNeedRefresh())
    }

    @Test
    fun cancellingAPurchaseShowsTheServersOfferAndTakingItPaysAgainAtItsPrice() {
        val activity = start()
        // The item costs 4.99; the server's offer later replaces this with a lower price.
        val item = PayRequestItem(0, "coins_500", "102", "4.99", pageSource = "shop")
        val callback = PayBizManagerPayCallback(null, activity, item, 3, -1, "shop", "", "", "", SimpleProgressDialog(activity))

        // Feeds the callback a USER_CANCELED billing result, as if the user had closed the store
        // sheet; the server's reply is an offer dialog.
        PurchaseCallbackUtil.callback(callback, BillingClient.BillingResponseCode.USER_CANCELED, null, 4)
        assertTrue(runMainLooperUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        // The button shows the offer's price, 3.99, not the item's 4.99.
        assertEquals("Pay US$3.99", offer.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Taking the offer starts a new payment, which again fails on the store path.
        assertTrue(runMainLooperUntil { "rechargeFailed null" in events })
        // The new order on the server carries the offer's coupon and its discounted price.
        assertTrue(StubServer.payOrders.values.any { it["couponId"].asString == "coupon-20off" && it["price"].asString == "3.99" })
    }
}

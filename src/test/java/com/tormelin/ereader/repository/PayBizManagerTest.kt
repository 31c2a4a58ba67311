/*
 * Exercises PayBizManager and its pay callback against StubServer loaded with stub-data-pay.json:
 * price formatting, the choice of pay path by server code, the H5 pay address, the cancel dialog,
 * and the check for unreported third-party payments. Before each test a bare Activity is started
 * as the context that payments start from. A single PayRequestItem at 19.99, with coupon c1 and
 * custom data order-1, is used throughout, so results can be matched by that data.
 */
package com.tormelin.ereader.repository

import android.app.Activity
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.component.pay.base.IPurchaseMonetizationCallback
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.component.pay.base.model.PurchaseItemMonetization
import com.tormelin.component.pay.google.PurchaseCallbackUtil
import com.tormelin.component.widgets.dialog.SimpleProgressDialog
import com.tormelin.ereader.model.LocalRechargeResult
import com.tormelin.ereader.model.PaymentTypeInfo
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.sharedprefs.AppPreferencesHelper
import com.tormelin.ereader.useStubServer
import com.tormelin.ereader.web.WebViewActivity
import com.tormelin.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PayBizManagerTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = useStubServer(File("src/test/resources/stub-data-pay.json"))
    }

    private lateinit var activity: Activity
    /**
     * payCustomData comes back as customData on failure events, which lets a test count its own
     * failures.
     */
    private val item = PayRequestItem(0, "coins_500", "102", "19.99", couponId = "c1", payCustomData = "order-1")

    @Before
    fun startActivity() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @Test
    fun pricesAreTheStoresWhenItHasOneAndTheServersTextOtherwise() {
        PayBizManager.updateSkuList()
        // Once the sku list has loaded, pay code 12 counts as native pay; until the store has
        // given a price, the server's text is shown unchanged even with ratio 2.
        assertTrue(runMainLooperUntil { PayBizManager.isNativePay(12) })
        assertEquals("US$4.99", PayBizManager.formatPriceWithRatio("coins_500", "US$4.99", 2f, 12))

        // The store answers with its own price, as Play billing would.
        val storeAnswer = PayBizManager::class.java.getDeclaredMethod("requestGooglePlayLocalPriceCallback")
            .apply { isAccessible = true }.invoke(PayBizManager) as IPurchaseMonetizationCallback
        storeAnswer.onResult(arrayListOf(PurchaseItemMonetization("coins_500", "€4.59", "EUR", 4_590_000, null)), arrayListOf())
        assertTrue(runMainLooperUntil { PayBizManager.getLocalizedPrice("coins_500") == "€4.59" })
        // With the store's price 4.59, ratio 2 gives 9.18 in the store's currency format.
        assertEquals("€9.18", PayBizManager.formatPriceWithRatio("coins_500", "US$4.99", 2f, 12))
        // A black-listed pay code keeps the server's text.
        assertEquals("US$4.99", PayBizManager.formatPriceWithRatio("coins_500", "US$4.99", 2f, 3))
    }

    @Test
    fun theServerCodeChoosesThePayPath() {
        val failed = mutableListOf<String?>()
        // Collects the customData of every failure event.
        LiveEventBus.get("rechargeFailed", LocalRechargeResult::class.java).observeForever { failed += it.customData }
        val app = shadowOf(activity.application)

        // 14: an app's own pay SDK, not in this build: it fails at once; the pay type is kept.
        PayBizManager.payByServerCode(activity, 7, 14, item, PaymentTypeInfo(code = 14, payServerCode = 14))
        assertTrue(runMainLooperUntil { failed.size == 1 })
        // After the code-14 attempt, lastPayType is stored as 1.
        assertEquals(1, AppPreferencesHelper.preferences.getInt("lastPayType", 0))

        // An H5 way: the server creates the order and its page opens for the caller's request code.
        PayBizManager.payByServerCode(activity, 7, 16, item, PaymentTypeInfo(code = 16, payServerCode = 16, payType = 2))
        // The page is started for a result, which the next assertion checks carries request code
        // 7.
        assertTrue(runMainLooperUntil { app.peekNextStartedActivityForResult() != null })
        val page = app.nextStartedActivityForResult
        assertEquals(7, page.requestCode)
        assertEquals(WebViewActivity::class.java.name, page.intent.component?.className)
        val orderId = page.intent.getStringExtra("url")!!.substringAfter("orderId=")
        // The order the server created holds the item's price.
        assertEquals("19.99", StubServer.payOrders.getValue(orderId)["price"].asString)

        // An unspecified way pays the way used last.
        PayBizManager.payByServerCode(activity, 7, 99, item, PaymentTypeInfo(code = 99, payServerCode = 99, payType = 0))
        assertTrue(runMainLooperUntil { failed.size == 2 })
        // Both failures carry the item's order-1 data.
        assertEquals(listOf("order-1", "order-1"), failed)
    }

    @Test
    fun theH5AddressCarriesTheAmountInWholeCentsAndTheCouponOnce() = runBlocking {
        // payH5 is a suspend function, so the test runs it in runBlocking.
        payH5(item, PaymentTypeInfo(code = 15, thirdPaymentUrl = "http://localhost/h5pay", payLinkPageType = 1), null, activity)

        val address = Uri.parse(shadowOf(activity.application).nextStartedActivity.dataString)
        // 19.99 becomes 1999 whole cents, and couponid must appear exactly once.
        assertEquals("1999", address.getQueryParameter("Amount"))
        assertEquals(listOf("c1"), address.getQueryParameters("couponid"))
        assertEquals("1501", address.getQueryParameter("payid"))
    }

    @Test
    fun aCancelledPaymentTheServerCountsAsFailedAsksToTryAgain() {
        val callback = PayBizManagerPayCallback(null, activity, item, 3, -1, "shop", "", "", "", SimpleProgressDialog(activity))
        // The same USER_CANCELED call as in the shop test; with this data file the server counts
        // it as a failure, and the dialog offers to try again.
        PurchaseCallbackUtil.callback(callback, BillingClient.BillingResponseCode.USER_CANCELED, null, 4)

        assertTrue(runMainLooperUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Try again", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
    }

    @Test
    fun unreportedThirdPartyPaymentsAreAskedForAndNoneIsReportedWhenThereAreNone() {
        PayBizManager.checkThirdPayReport()
        // The check asks the server for unreported payments, so that path appears in its log.
        assertTrue(runMainLooperUntil { "c3/v1/order/unreportedthirdpay" in StubServer.requestedPaths })
        // Gives the looper time; with nothing unreported, no report request follows.
        runMainLooperUntil(500) { false }
        assertFalse("c3/v1/order/thirdpayreported" in StubServer.requestedPaths)
    }
}

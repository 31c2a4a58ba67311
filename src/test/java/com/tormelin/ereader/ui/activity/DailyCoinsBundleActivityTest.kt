/*
 * Runs DailyCoinsBundleActivity against the stub server and checks what the page shows, how
 * picking a way to pay changes the bundles, and what buying and the legal links start. start()
 * builds the activity and waits until two bundles are bound and the second payment row is laid
 * out, before any test touches those lists. Helpers reach the three lists by view id: bundles
 * reads the bundle adapter's data, pickPayment clicks a payment row and buy clicks a bundle row's
 * buy button. Outcomes are read back from toasts, the shadow application's queue of started
 * activities and the stub server's request log.
 */
package com.tormelin.ereader.ui.activity

import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.business.serverconfig.ServerConfigManager
import com.tormelin.ereader.model.DailyCoinsBundleItem
import com.tormelin.ereader.model.DailyCoinsBundlePage
import com.tormelin.ereader.model.PaymentTypeInfo
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.ui.adapter.DailyCoinsBundleListAdapter
import com.tormelin.ereader.useStubServer
import com.tormelin.ereader.web.WebViewActivity
import com.tormelin.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DailyCoinsBundleActivityTest {

    /**
     * One stub server is started for all tests in the class.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = useStubServer()
    }

    private fun start(): DailyCoinsBundleActivity {
        val activity = Robolectric.buildActivity(DailyCoinsBundleActivity::class.java).setup().get()
        // Both conditions are needed: the bundle count comes from the server's reply, and
        // pickPayment(1) needs a view holder at payment position 1, which exists only once that
        // list is laid out.
        assertTrue(runMainLooperUntil { activity.bundles.size == 2 && activity.list(R.id.paymentRecyclerView).findViewHolderForAdapterPosition(1) != null })
        return activity
    }

    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id)

    /**
     * Reads the adapter's bound data rather than the rows on screen; the cast throws if the bundle
     * list holds another adapter type.
     */
    private val DailyCoinsBundleActivity.bundles get() = (list(R.id.bundleRecyclerView).adapter as DailyCoinsBundleListAdapter).data

    /**
     * findViewHolderForAdapterPosition gives null for a row not laid out, so !! throws instead of
     * clicking nothing.
     */
    private fun DailyCoinsBundleActivity.pickPayment(position: Int) =
        list(R.id.paymentRecyclerView).findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    private fun DailyCoinsBundleActivity.buy(position: Int) {
        // Half a second of looper time first, so rows rebound after a payment change are laid out
        // before the click.
        runMainLooperUntil(500) { false }
        list(R.id.bundleRecyclerView).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.buyBtn).performClick()
    }

    @Test
    fun thePageShowsTheServersCardWaysToPayBundlesAndRules() {
        val activity = start()
        // Title, two payment types, two bundles and two rules all come from the stub server's
        // data; with two payment types the More button stays gone.
        assertEquals("Daily coins bundle", activity.findViewById<TextView>(R.id.cardTitleView).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.paymentGroupView).visibility)
        assertEquals(2, activity.list(R.id.paymentRecyclerView).adapter!!.itemCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.morePaymentBtn).visibility)
        assertEquals(listOf("bundle_small", "bundle_big"), activity.bundles.map { it.itemId })
        assertEquals(2, activity.list(R.id.rulesRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun aStoreBundleEndsInPayFailedWithoutThePlayStore() {
        // Buying a store bundle here, with no store to take the purchase, is expected to end in
        // the Payment failed toast.
        start().buy(0)
        assertTrue(runMainLooperUntil { ShadowToast.getTextOfLatestToast() == "Payment failed" })
    }

    @Test
    fun aWayToPayWithAMinimumDropsCheaperBundlesAndTheOthersTakeItsSku() {
        val activity = start()
        activity.pickPayment(1)
        // After picking the second way to pay only one bundle is left, id 312, code 15, itemId
        // bundle_big_web, where two were bound before.
        assertEquals(listOf(Triple(312, 15, "bundle_big_web")), activity.bundles.map { Triple(it.id, it.code, it.itemId) })
    }

    @Test
    fun aBundlePaidOnAWebPageReloadsThePageWhenThatPageReturns() {
        val activity = start()
        activity.pickPayment(1)
        activity.buy(0)
        val app = shadowOf(activity.application)
        // Paying on the web starts WebViewActivity for a result; peek waits without taking it off
        // the queue, and the next line takes it.
        assertTrue(runMainLooperUntil { app.peekNextStartedActivityForResult() != null })
        val page = app.nextStartedActivityForResult
        assertEquals(298765, page.requestCode)
        assertEquals(WebViewActivity::class.java.name, page.intent.component?.className)

        // Counts pay/getChargeBonus requests in the server log; the count taken before the result
        // lets the check require exactly one more.
        val loads = { StubServer.requestedPaths.count { it.endsWith("pay/getChargeBonus") } }
        val loadsBefore = loads()
        // An OK result for the page's intent makes the activity fetch the page again.
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, null)
        assertTrue(runMainLooperUntil { loads() == loadsBefore + 1 })
    }

    @Test
    fun waysToPayShowWithMoreThanOneTypeTwoAtFirstAndNotWhenEveryBundleAddsDays() {
        val activity = start()
        val group = activity.findViewById<View>(R.id.paymentGroupView)
        val more = activity.findViewById<View>(R.id.morePaymentBtn)
        // Three ways to pay with code and payServerCode running 1 to 3, and one bundle without
        // expireTime; bindPage is called directly, so the server's reply plays no part.
        val payments = (1..3).map { PaymentTypeInfo(code = it, payServerCode = it) }
        val bundle = DailyCoinsBundleItem(id = 1, itemId = "b", price = 1f)

        // With a single way to pay the group is hidden.
        activity.bindPage(DailyCoinsBundlePage(paymentList = ArrayList(payments.take(1)), itemList = arrayListOf(bundle)))
        assertEquals(View.GONE, group.visibility)

        // With three, the list starts at two rows and More shows all three.
        activity.bindPage(DailyCoinsBundlePage(paymentList = ArrayList(payments), itemList = arrayListOf(bundle)))
        assertEquals(View.VISIBLE, group.visibility)
        assertEquals(2, activity.list(R.id.paymentRecyclerView).adapter!!.itemCount)
        more.performClick()
        assertEquals(3, activity.list(R.id.paymentRecyclerView).adapter!!.itemCount)

        // A copy of the same bundle that only adds an expireTime hides the group again.
        activity.bindPage(DailyCoinsBundlePage(paymentList = ArrayList(payments), itemList = arrayListOf(bundle.copy(expireTime = "2027-01-01"))))
        assertEquals(View.GONE, group.visibility)
    }

    @Test
    fun legalLinksAndSubscriptionManagementOpenTheirPages() {
        // Refreshing the server config first makes the subscription URL compared below the one the
        // activity reads.
        runBlocking { ServerConfigManager.refreshServerConfig() }
        val activity = start()
        val app = shadowOf(activity.application)

        activity.findViewById<View>(R.id.termsOfServiceView).performClick()
        assertEquals("${CDConfigs.getServerBaseUrl()}page/terms.html", app.nextStartedActivity.getStringExtra("url"))

        val hint = activity.findViewById<TextView>(R.id.autoRenewalContentView)
        val text = hint.text as Spanned
        // The auto-renewal hint holds one ClickableSpan; single() throws if there are none or
        // several, and its onClick opens the server config's subscription management URL.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(hint)
        assertEquals(ServerConfigManager.serverConfig.googlePlaySubscriptionManagerUrl, app.nextStartedActivity.getStringExtra("url"))
    }
}

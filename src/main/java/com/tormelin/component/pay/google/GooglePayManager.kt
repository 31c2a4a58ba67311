package com.tormelin.component.pay.google

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.tormelin.component.core.CDComponent
import com.tormelin.component.pay.base.CDPay
import com.tormelin.component.pay.base.IPayCallback
import com.tormelin.component.pay.base.model.PayCreateOrderResult
import com.tormelin.component.pay.base.model.PayReportMessage
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.component.pay.base.model.PurchaseItemMonetization
import com.tormelin.component.pay.base.model.LocalPurchaseItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume

/**
 * The Play store channel: one BillingClient, the purchase under way and the orders waiting for
 * their purchase. Without a Play store (as under Robolectric) billing cannot connect, so every
 * purchase ends in failed.
 */
object GooglePayManager : PurchasesUpdatedListener {

    /** How long a billing call may take before it counts as SERVICE_UNAVAILABLE. */
    private const val BILLING_TIMEOUT_MS = 20_000L

    val billingClient: BillingClient by lazy {
        BillingClient.newBuilder(CDComponent.context)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
    }

    /** The purchase under way, which hears its outcome once; null when there is none. */
    @Volatile
    var purchaseListener: IPayCallback? = null
        private set

    /** Orders waiting for their purchase, by pay-server order id. */
    val pendingItems: MutableMap<String, LocalPurchaseItem> = ConcurrentHashMap()

    private val connectMutex = Mutex()

    /**
     * Creates a Play order on the pay server, then runs the purchase. A purchase still under way
     * fails as replaced.
     */
    internal fun pay(activity: Activity, item: PayRequestItem, callback: IPayCallback) {
        val configs = CDPay.configs ?: return
        purchaseListener?.failed(CDPay.ERROR_NOT_CONFIRMED, errorMessage("replaced by a newer purchase"))
        val flow = PurchaseFlow(callback)
        purchaseListener = flow
        CDPay.scope.launch {
            val order = try {
                withContext(Dispatchers.IO) { CDPay.createOrder(configs, CDPay.PAY_CODE_GOOGLE, item) }
            } catch (e: Exception) {
                flow.failed(CDPay.ERROR_CREATE_ORDER, errorMessage("create order failed: $e"))
                return@launch
            }
            flow.cdOrderId = order.orderId
            ProductPurchaseLauncher(
                item, this@GooglePayManager, PayCreateOrderResult(order.orderId, order.reportUrl), activity
            ).run()
        }
    }

    /**
     * Purchased items go to PendingPurchaseHandler; a pending payment, a cancel or an error ends
     * the purchase under way.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            val purchased = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            if (purchased.isEmpty()) {
                purchaseListener?.failed(CDPay.ERROR_NOT_CONFIRMED, errorMessage("the payment is pending"))
                return
            }
            CDPay.scope.launch(Dispatchers.IO) {
                try {
                    PendingPurchaseHandler(purchased, this@GooglePayManager).run()
                } catch (e: Exception) {
                    purchaseListener?.let { PurchaseCallbackUtil.callback(it, 1000, e.toString(), 6) }
                }
            }
        } else {
            purchaseListener?.let {
                PurchaseCallbackUtil.callback(it, result.responseCode, result.debugMessage, 4)
            }
        }
    }

    suspend fun acknowledgeSubscription(purchase: Purchase): Boolean {
        if (purchase.isAcknowledged) return true
        if (connect().responseCode != BillingClient.BillingResponseCode.OK) return false
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        val result = awaitBilling { done -> billingClient.acknowledgePurchase(params) { done(it) } }
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }

    suspend fun consumeInApp(purchase: Purchase): Boolean {
        if (connect().responseCode != BillingClient.BillingResponseCode.OK) return false
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        val result = awaitBilling { done -> billingClient.consumeAsync(params) { r, _ -> done(r) } }
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Local prices of these products (ids may be "product:basePlan"); empty when the store cannot
     * answer.
     */
    internal suspend fun queryMonetization(ids: List<String>, subs: Boolean): ArrayList<PurchaseItemMonetization> {
        val out = ArrayList<PurchaseItemMonetization>()
        if (ids.isEmpty()) return out
        try {
            val type = if (subs) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
            val products = ids.map { it.split(":")[0] }.distinct().map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build()
            }
            val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()
            val result = withContext(Dispatchers.IO) { QueryProductDetailsTask(this@GooglePayManager, params).run() }
            if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                CDPay.report("product query: ${result.billingResult.responseCode} ${result.billingResult.debugMessage}")
                return out
            }
            val details = result.productDetailsList.orEmpty().associateBy { it.productId }
            for (id in ids) {
                val parts = id.split(":")
                details[parts[0]]?.let { monetization(id, parts.getOrNull(1), it) }?.let { out.add(it) }
            }
        } catch (e: Exception) {
            CDPay.report("product query failed: $e")
        }
        return out
    }

    /** A one-time price, or the recurring price of the base plan (default: the first offer). */
    private fun monetization(id: String, basePlanId: String?, details: ProductDetails): PurchaseItemMonetization? {
        details.oneTimePurchaseOfferDetails?.let {
            return PurchaseItemMonetization(id, it.formattedPrice, it.priceCurrencyCode, it.priceAmountMicros, details.title)
        }
        val offers = details.subscriptionOfferDetails.orEmpty()
        val offer = offers.firstOrNull { it.basePlanId == basePlanId && it.offerId == null }
            ?: offers.firstOrNull { it.basePlanId == basePlanId }
            ?: offers.firstOrNull()
            ?: return null
        val phase = offer.pricingPhases.pricingPhaseList.lastOrNull() ?: return null
        return PurchaseItemMonetization(id, phase.formattedPrice, phase.priceCurrencyCode, phase.priceAmountMicros, details.title)
    }

    /** Connects the billing client unless it is ready; the setup result (OK when connected). */
    internal suspend fun connect(): BillingResult = connectMutex.withLock {
        if (billingClient.isReady) return billingResult(BillingClient.BillingResponseCode.OK, "")
        awaitBilling { done ->
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) = done(result)

                override fun onBillingServiceDisconnected() =
                    done(billingResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "billing service disconnected"))
            })
        }
    }

    /** Waits for a billing callback's result, at most BILLING_TIMEOUT_MS. */
    internal suspend fun awaitBilling(call: (done: (BillingResult) -> Unit) -> Unit): BillingResult =
        withTimeoutOrNull(BILLING_TIMEOUT_MS) {
            suspendCancellableCoroutine { cont -> call { if (cont.isActive) cont.resume(it) } }
        } ?: billingResult(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, "no answer from billing")

    internal fun billingResult(code: Int, message: String): BillingResult =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

    /** The purchase under way if it is the one for this order. */
    internal fun flowFor(cdOrderId: String): IPayCallback? =
        (purchaseListener as? PurchaseFlow)?.takeIf { it.cdOrderId == cdOrderId }

    private fun errorMessage(text: String) = PayReportMessage(CDPay.TAG_ERROR, text)

    /**
     * One purchase: passes on its first outcome only, on the main thread, and then stops being
     * the purchase under way.
     */
    private class PurchaseFlow(private val target: IPayCallback) : IPayCallback {
        @Volatile
        var cdOrderId: String? = null
        private val done = AtomicBoolean(false)

        override fun cancel() = finish { target.cancel() }

        override fun failed(errorCode: Int, payReportMessage: PayReportMessage) =
            finish { target.failed(errorCode, payReportMessage) }

        override fun success(cdOrderId: String?, thirdOrderId: String) =
            finish { target.success(cdOrderId, thirdOrderId) }

        private fun finish(deliver: () -> Unit) {
            if (!done.compareAndSet(false, true)) return
            if (purchaseListener === this) purchaseListener = null
            CDPay.scope.launch(Dispatchers.Main.immediate) { deliver() }
        }
    }
}

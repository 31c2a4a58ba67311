package com.tormelin.component.pay.google

import com.android.billingclient.api.Purchase
import com.tormelin.component.pay.base.CDPay
import com.tormelin.component.pay.base.PayHttp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URLEncoder

object GooglePayHelper {
    /**
     * Tells the purchase-history address of the pay configs, when there is one, which purchase
     * belongs to which order. Throws when that call fails.
     */
    suspend fun reportCreateOrder(
        cdOrderId: String,
        cdCallbackUrl: String,
        itemId: String,
        skuType: String,
        purchase: Purchase
    ) {
        val url = CDPay.configs?.googlePurchaseHistoryCallbackUrl
        if (url.isNullOrBlank()) return
        val body = listOf(
            "OrderId" to cdOrderId,
            "CallbackUrl" to cdCallbackUrl,
            "ItemId" to itemId,
            "SkuType" to skuType,
            "GoogleOrderId" to (purchase.orderId ?: ""),
            "PurchaseToken" to purchase.purchaseToken
        ).joinToString("&") { (name, value) -> "$name=${URLEncoder.encode(value, "UTF-8")}" }
        withContext(Dispatchers.IO) { PayHttp.post(url, body = body) }
    }

    /** Reports an acknowledged or consumed purchase to the app. */
    fun recordPurchase(purchase: Purchase) {
        CDPay.report("purchase ${purchase.orderId} acknowledged or consumed", "PayBizWatch")
    }
}

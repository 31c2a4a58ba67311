package com.tormelin.component.pay.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.tormelin.component.pay.base.CDPay
import com.tormelin.component.pay.base.PayUtil
import com.tormelin.component.pay.base.model.PayReportMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 处理购买列表中与本地待支付订单匹配的购买项
 */
class PendingPurchaseHandler(
    private val purchases: List<Purchase>,
    private val owner: GooglePayManager
) {
    suspend fun run() {
        var pendingRef: Purchase? = null
        for (purchase in purchases) {
            val itemId = purchase.accountIdentifiers?.obfuscatedAccountId ?: ""
            CDPay.notifyReceiveReportMessage(
                PayReportMessage(
                    "PayBizWatch",
                    "付款成功：\npurchase: $purchase\nobfuscatedAccountId: $itemId"
                )
            )
            if (itemId.isEmpty()) continue
            val local = owner.pendingItems[itemId] ?: continue
            // Only the first matched purchase is kept, and it is the one RemovePendingTask
            // receives after the loop.
            if (pendingRef == null) pendingRef = purchase
            try {
                GooglePayHelper.reportCreateOrder(
                    local.cdOrderId, local.cdCallbackUrl, local.itemId, local.skuType, purchase
                )
            } catch (_: Throwable) {}
            try {
                // Subscriptions are acknowledged and every other type is consumed. The purchase is
                // recorded only on a true result, and any throw is ignored so the order is still
                // reported below.
                val ack = if (local.skuType == BillingClient.ProductType.SUBS)
                    owner.acknowledgeSubscription(purchase)
                else owner.consumeInApp(purchase)
                if (ack) {
                    GooglePayHelper.recordPurchase(purchase)
                }
            } catch (_: Throwable) {}
            val data = "OrderId=${local.cdOrderId}" +
                    "&GoogleData=${PayUtil.base64EncodeToString(purchase.originalJson)}" +
                    "&Signature=${PayUtil.base64EncodeToString(purchase.signature)}"
            withContext(Dispatchers.Main) {
                ReportOrderTask(local, purchase, data).run()
            }
            owner.pendingItems.remove(itemId)
        }
        withContext(Dispatchers.Main) {
            RemovePendingTask(owner, pendingRef).run()
        }
    }
}

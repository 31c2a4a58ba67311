package com.tormelin.component.pay.google

import com.android.billingclient.api.Purchase
import com.tormelin.component.pay.base.CDPay
import com.tormelin.component.pay.base.PayHttp
import com.tormelin.component.pay.base.model.LocalPurchaseItem
import com.tormelin.component.pay.base.model.PayReportMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reports an order's purchase (data) to the order's callback address. The purchase under way for
 * that order succeeds only when the pay server answers that the order is paid; otherwise it fails.
 */
class ReportOrderTask(
    private val local: LocalPurchaseItem,
    private val purchase: Purchase,
    private val data: String
) {
    suspend fun run() {
        val paid = try {
            withContext(Dispatchers.IO) { PayHttp.post(local.cdCallbackUrl, body = data) }
                .get("paid")?.asBoolean == true
        } catch (e: Exception) {
            CDPay.report("report of order ${local.cdOrderId} failed: $e")
            false
        }
        val flow = GooglePayManager.flowFor(local.cdOrderId) ?: return
        if (paid) {
            flow.success(local.cdOrderId, purchase.orderId ?: "")
        } else {
            flow.failed(
                CDPay.ERROR_NOT_CONFIRMED,
                PayReportMessage(CDPay.TAG_ERROR, "order ${local.cdOrderId}: the pay server has not confirmed it paid")
            )
        }
    }
}

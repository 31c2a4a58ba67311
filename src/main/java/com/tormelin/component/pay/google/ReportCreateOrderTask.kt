package com.tormelin.component.pay.google

import com.tormelin.component.pay.base.CDPay
import com.tormelin.component.pay.base.PayHttp
import com.tormelin.component.pay.base.model.PayCreateOrderResult
import com.tormelin.component.pay.base.model.PayRequestItem
import java.net.URLEncoder

/**
 * Tells the pay server that the billing flow of an order was launched (blocking; failures are only
 * reported).
 */
class ReportCreateOrderTask(
    private val item: PayRequestItem,
    private val orderResult: PayCreateOrderResult
) {
    fun run() {
        val body = "OrderId=${encode(orderResult.parameter)}&ItemId=${encode(item.itemId)}&Event=billingFlowLaunched"
        try {
            PayHttp.post(orderResult.jumpUrl, body = body)
        } catch (e: Exception) {
            CDPay.report("report of order ${orderResult.parameter} failed: $e")
        }
    }

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")
}

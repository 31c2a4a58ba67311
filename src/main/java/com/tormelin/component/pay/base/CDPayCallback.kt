package com.tormelin.component.pay.base

/**
 * Hears that a pay-page order was paid; CDPay.checkPayStatus asks the pay server about the orders
 * that have one.
 */
fun interface CDPayCallback {
    fun onPaid(cdOrderId: String)
}

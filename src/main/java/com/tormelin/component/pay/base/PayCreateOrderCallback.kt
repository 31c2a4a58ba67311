package com.tormelin.component.pay.base

/**
 * The outcome of CDPay.requestThirdPayUrl, on the main thread. onSuccess gives the order's pay page
 * and a way to leave a CDPayCallback for the order with CDPay.
 */
interface PayCreateOrderCallback {
    fun onSuccess(payUrl: String?, setPayResultCallback: (CDPayCallback) -> Unit)

    fun onFail(errorCode: String?, errorMessage: String?)
}

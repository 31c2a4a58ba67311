package com.tormelin.component.pay.base

import com.tormelin.component.pay.base.model.PayReportMessage

/**
 * The outcome of CDPay.pay; exactly one of these is called, on the main thread.
 */
interface IPayCallback {
    fun cancel()

    /**
     * errorCode is a Play Billing response code, or: 1000 an exception, 1001 the module not
     * initialised, 1002 a channel not in this build, 1003 no order from the pay server, 1004 the
     * purchase not confirmed (pending, replaced, or not confirmed paid by the pay server), 1006 a
     * product the store does not know.
     */
    fun failed(errorCode: Int, payReportMessage: PayReportMessage)

    /**
     * Only after the pay server confirmed the order paid.
     */
    fun success(cdOrderId: String?, thirdOrderId: String)
}

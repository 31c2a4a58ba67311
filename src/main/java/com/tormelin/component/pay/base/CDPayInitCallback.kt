package com.tormelin.component.pay.base

import com.tormelin.component.pay.base.model.PayReportMessage

/**
 * Given to CDPay.init: hears the component's report messages (see CDPay.notifyReceiveReportMessage).
 */
fun interface CDPayInitCallback {
    fun onReceiveReportMessage(message: PayReportMessage)
}

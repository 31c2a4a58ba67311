package com.tormelin.component.pay.google

import com.android.billingclient.api.BillingClient
import com.tormelin.component.pay.base.CDPay
import com.tormelin.component.pay.base.IPayCallback
import com.tormelin.component.pay.base.model.PayReportMessage

object PurchaseCallbackUtil {
    /**
     * Ends a purchase: a billing flow the user cancelled (type 4, USER_CANCELED) is a cancel,
     * anything else fails with code. type: 4 a billing failure, 6 an exception.
     */
    fun callback(listener: IPayCallback, code: Int, msg: String?, type: Int) {
        if (type == 4 && code == BillingClient.BillingResponseCode.USER_CANCELED) {
            listener.cancel()
            return
        }
        val message = PayReportMessage(CDPay.TAG_ERROR, "type $type, code $code: ${msg.orEmpty()}")
        CDPay.notifyReceiveReportMessage(message)
        listener.failed(code, message)
    }
}

package com.tormelin.component.pay.google

import com.android.billingclient.api.Purchase
import com.tormelin.component.pay.base.CDPay

/**
 * Ends a round of purchases. When none matched a local order (purchase is null), the purchase
 * under way fails instead of waiting for ever.
 */
class RemovePendingTask(
    private val owner: GooglePayManager,
    private val purchase: Purchase?
) {
    fun run() {
        if (purchase != null) return
        owner.purchaseListener?.let {
            PurchaseCallbackUtil.callback(it, CDPay.ERROR_NOT_CONFIRMED, "no purchase matches a local order", 4)
        }
    }
}

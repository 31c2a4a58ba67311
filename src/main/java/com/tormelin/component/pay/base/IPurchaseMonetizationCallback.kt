package com.tormelin.component.pay.base

import com.tormelin.component.pay.base.model.PurchaseItemMonetization

/**
 * The store's local prices asked for with CDPay.requestGooglePurchaseMonetization, on the main
 * thread; both lists are empty when the store cannot be reached.
 */
fun interface IPurchaseMonetizationCallback {
    fun onResult(
        inAppItems: ArrayList<PurchaseItemMonetization>,
        subsItems: ArrayList<PurchaseItemMonetization>
    )
}

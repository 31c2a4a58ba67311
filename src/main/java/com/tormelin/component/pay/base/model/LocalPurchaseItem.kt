package com.tormelin.component.pay.base.model

/**
 * A Play purchase this app started and still waits for, kept under its pay-server order id.
 * cdCallbackUrl is where the purchase of that order is reported.
 */
data class LocalPurchaseItem(
    val skuType: String,
    val itemId: String,
    val hwItemId: String,
    val orderPrice: String,
    val cdOrderId: String,
    val cdCallbackUrl: String
)

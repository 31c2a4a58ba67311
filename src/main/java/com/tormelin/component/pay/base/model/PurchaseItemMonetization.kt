package com.tormelin.component.pay.base.model

/**
 * A store product's local price: price is the store's formatted text, priceAmountMicros the amount
 * in millionths of the currency unit.
 */
data class PurchaseItemMonetization(
    val id: String,
    val price: String,
    val priceCurrencyCode: String,
    val priceAmountMicros: Long,
    val title: String?
)

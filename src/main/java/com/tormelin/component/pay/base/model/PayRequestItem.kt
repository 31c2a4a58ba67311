package com.tormelin.component.pay.base.model

/**
 * One thing to pay for, as the app's pay pages describe it. itemId is the store product id
 * ("product:basePlan" for a subscription plan); orderPrice is the price as text.
 */
data class PayRequestItem(
    val payConfigId: Int = 0,
    val itemId: String = "",
    val shopItemId: String = "",
    val orderPrice: String = "",
    val hwItemId: String = "",
    val couponId: String = "",
    val paySource: String = "",
    val payCustomData: String = "",
    val pageSource: String? = null,
    val monetizationCurrencyType: Int = 0,
    val currencyType: Int = 0,
    val isSubscription: Boolean = false
)

package com.tormelin.component.pay.base.model

/**
 * An order the pay server created for a Play purchase: parameter is its order id (sent to Play as
 * the obfuscated account id), jumpUrl the address where the order's purchase is reported.
 */
data class PayCreateOrderResult(
    val parameter: String,
    val jumpUrl: String
)

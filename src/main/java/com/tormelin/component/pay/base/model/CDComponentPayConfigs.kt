package com.tormelin.component.pay.base.model

/**
 * What the pay component needs from the app: the pay server and the app's ids on it.
 * googlePurchaseHistoryCallbackUrl, when not blank, also hears which Play purchase belongs to which
 * order.
 */
data class CDComponentPayConfigs(
    val coreVersion: Int,
    val baseUrl: String,
    val appId: String,
    val version: String,
    val merchandiseId: String,
    val merchandiseName: String,
    val googlePurchaseHistoryCallbackUrl: String
)

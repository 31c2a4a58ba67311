package com.tormelin.ereader.model

import java.io.Serializable

/**
 * A payment's outcome as posted on the bus; customData matches it to its request.
 */
data class LocalRechargeResult(
    val rechargeTarget: Int,
    val rechargeExtParam: String,
    val customData: String? = null,
    val cdOrderId: String? = null,
) : Serializable

data class RechargeOrderStatusResult(
    val isSuccess: Boolean = false,
    val unlockTitle: String = "",
) : Serializable

data class LocalRechargeOrderStatusResult(
    val success: Boolean,
    val retry: Boolean,
    val customData: String,
    val rechargeTarget: Int,
    val rechargeExtParam: String,
) : Serializable {
    fun isSuccess() = success

    fun isRetry() = retry
}

/**
 * The offer shown after a cancelled payment: type 1 says the payment failed, types 2 and 3 offer
 * the item again at price with the coupon.
 */
data class RechargeDetainmentInfo(
    val type: Int = 0,
    val title: String = "",
    val content: String = "",
    val price: String = "",
    val couponId: String = "",
    val btnText: String = "",
) : Serializable

data class UnreportedThirdPay(
    val orderList: List<UnreportedThirdPayOrder> = emptyList(),
) : Serializable

data class UnreportedThirdPayOrder(
    val orderId: String = "",
    val price: String = "",
) : Serializable

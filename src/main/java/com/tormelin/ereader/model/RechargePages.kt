package com.tormelin.ereader.model

import java.io.Serializable

/**
 * The coin shop: coin items and the ways to pay for them.
 */
data class CoinShopPage(
    val itemList: List<CoinShopItem> = emptyList(),
    val paymentList: List<PaymentTypeInfo> = emptyList(),
) : Serializable

/**
 * The subscription cards the recharge shop offers.
 */
data class RechargeVipsCardItemListPage(
    val svipCardList: List<SVIPCardInfo> = emptyList(),
    val vipCardList: List<SVIPCardInfo> = emptyList(),
    val newBonusCardList: List<DailyCoinsBundleBCardInfo> = emptyList(),
) : Serializable

class RefreshRechargeRecommendInfo : Serializable

/**
 * The recharge offer shown when the reader is left; info names one of four kinds of item.
 */
data class ReturnReadRechargeRecommendPage(
    val isShow: Boolean = false,
    val info: ReturnReadRechargeRecommendInfo? = null,
) : Serializable

data class ReturnReadRechargeRecommendInfo(
    val isEffective: Boolean = false,
    val cardInfo: DailyCoinsBundleBCardInfo? = null,
    val coinShopItem: CoinShopItem? = null,
    val svipItem: SVIPCardInfo? = null,
    val vipItem: SVIPCardInfo? = null,
) : Serializable

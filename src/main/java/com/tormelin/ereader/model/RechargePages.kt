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

class ReturnReadRechargeRecommendPage : Serializable

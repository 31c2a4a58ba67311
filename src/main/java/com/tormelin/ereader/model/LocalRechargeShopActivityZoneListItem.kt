package com.tormelin.ereader.model

/**
 * One row of the recharge shop's activity zone: a single card or coin pack.
 * isPlayNumberAnimationTarget asks the next bind to roll the price once.
 */
class LocalRechargeShopActivityZoneListItem(
    val svipCardInfo: SVIPCardInfo? = null,
    val vipCardInfo: SVIPCardInfo? = null,
    val newBonusInfo: DailyCoinsBundleBCardInfo? = null,
    val coinShopItem: CoinShopItem? = null,
    var isPlayNumberAnimationTarget: Boolean = false,
)

package com.tormelin.ereader.model

/**
 * One row of the recharge shop's subscription list: a single card. isPlayNumberAnimationTarget
 * asks the next bind to roll the price once.
 */
class LocalRechargeShopSubsListItem(
    val svipCardInfo: SVIPCardInfo? = null,
    val vipCardInfo: SVIPCardInfo? = null,
    val newBonusInfo: DailyCoinsBundleBCardInfo? = null,
    var isPlayNumberAnimationTarget: Boolean = false,
)

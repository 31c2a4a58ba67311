package com.tormelin.ereader.model

import com.tormelin.component.pay.base.model.PayRequestItem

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
) {

    /**
     * What paying for this row's card or coin pack takes: its pay server code, the request and the
     * card's own way to pay (null for a bonus or coin pack); null when the row holds nothing.
     */
    fun toPayRequest(pageSource: String): Triple<Int, PayRequestItem, PaymentTypeInfo?>? {
        val card = svipCardInfo ?: vipCardInfo
        val bonus = newBonusInfo
        val coin = coinShopItem
        return when {
            card != null -> Triple(
                card.code,
                PayRequestItem(0, card.itemId, card.shopItemId.toString(), card.price.toString(), payCustomData = card.payCustomData,
                    pageSource = pageSource, isSubscription = true),
                card.toPayInfo
            )
            bonus != null -> Triple(
                bonus.code,
                PayRequestItem(0, bonus.itemId, bonus.shopItemId.toString(), bonus.price.toString(), pageSource = pageSource,
                    isSubscription = true),
                null
            )
            coin != null -> Triple(coin.code, PayRequestItem(0, coin.itemId, coin.shopItemId, coin.price, pageSource = pageSource), null)
            else -> null
        }
    }
}

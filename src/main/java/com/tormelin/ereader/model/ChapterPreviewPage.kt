package com.tormelin.ereader.model

import com.tormelin.ereader.readerengine.model.MenuRemoveAdInfo
import java.io.Serializable

/**
 * The page shown in place of a locked chapter: the preview text, the price and what the pay hint
 * offers. uiType 0 is the plain pay hint; balance is the user's coins, subsList and
 * activityZoneList the cards the pay hint shows.
 */
data class ChapterPreviewPage(
    val uiType: Int = 0,
    val isMoneyEnough: Boolean = false,
    val previewInfo: ChapterPreviewInfo = ChapterPreviewInfo(),
    val previewAd: ChapterPreviewAd? = null,
    var isAutoBulkBuy: Boolean = false,
    val balance: Int = 0,
    val subsList: ArrayList<ChapterPreviewSubsItem>? = null,
    val activityZoneList: ArrayList<LocalRechargeShopActivityZoneListItem>? = null,
) : Serializable {

    /** Flips the auto bulk-buy state after the server changed it. */
    fun switchAutoBulkBuyStatus() {
        isAutoBulkBuy = !isAutoBulkBuy
    }
}

/**
 * The preview text shown above the pay hint, the chapter's price in coins and what else the pay
 * hint offers: the price's description (its "?"), the coin shop, the recharge centre, a link
 * (ndActionText, opening ndAction), a newbie's free unlock, the user's coupons, a bulk-buy
 * discount, buying all that is left (buyAllTxt) and the buy-now recharge offer.
 */
data class ChapterPreviewInfo(
    val content: String? = null,
    val price: Int = 0,
    val newShopInfo: ChapterPreviewNewShopInfo? = null,
    val priceDesc: String? = null,
    val isShowCoinShop: Boolean = false,
    val isShowRechargeCenter: Boolean = false,
    val ndActionText: String? = null,
    val ndAction: String? = null,
    val isShowNewbieUnlock: Boolean = false,
    val couponCount: Int = 0,
    val discountInfo: ChapterDiscountInfo? = null,
    val buyAllTxt: String? = null,
    val rechargeBuyNow: ChapterPreviewBuyNow? = null,
) : Serializable

/** The buy-now recharge offer of a locked chapter: its words and the coin pack it pays. */
data class ChapterPreviewBuyNow(
    val text: String? = null,
    val coinShopItem: CoinShopItem? = null,
) : Serializable

data class ChapterPreviewNewShopInfo(
    val halfScreenCollectInfo: String? = null,
) : Serializable

/**
 * The rewarded ad a locked chapter offers: type 1 one ad, 2 an ad task, 3 an ad task of several ads.
 */
data class ChapterPreviewAd(
    val type: Int = 0,
    val ndActionLink: String? = null,
) : Serializable {
    fun isAdValid() = type != 0

    fun isNormalWatchAdType() = type == 1

    fun isWatchAdTaskType() = type == 2 || type == 3

    fun isWatchAdTaskTypeMulti() = type == 3
}

/**
 * What the end of a chapter shows: isEffective while it holds anything to show. The recharge
 * offer, a recommended book, a text link, whether the chapter-end ad shows and the remove-ad line
 * (shown while valid).
 */
data class ChapterEndPushPage(
    val isEffective: Boolean = false,
    val chapterEndTagChargeInfo: ChapterEndTagChargeInfo? = null,
    val bookRecommend: ChapterEndLink? = null,
    val textLink: ChapterEndLink? = null,
    val isShowAd: Boolean = false,
    val removeAdInfo: MenuRemoveAdInfo? = null,
) : Serializable

/**
 * The chapter-end recharge offer: a coins bundle, a coin pack or an SVIP card (a card's
 * ActLeftTime, counted from receivedAt, is its countdown), and the way to pay it when the card
 * gives none; costKey names the offer last exposed.
 */
data class ChapterEndTagChargeInfo(
    var costKey: String? = null,
    val newBonusInfo: DailyCoinsBundleBCardInfo? = null,
    val coinShopItem: CoinShopItem? = null,
    val svipCardInfo: SVIPCardInfo? = null,
    val paymentTypeInfo: PaymentTypeInfo? = null,
) : Serializable {
    @Transient
    val receivedAt = System.currentTimeMillis()

    fun updateRechargeExposure(costKey: String?) {
        this.costKey = costKey
    }
}

/**
 * A recommended book or a text link at the end of a chapter: its words and the link a tap opens.
 */
data class ChapterEndLink(
    val text: String? = null,
    val ndAction: String? = null,
) : Serializable

/**
 * A chapter-end page posted for one chapter of a book.
 */
data class LocalChapterEndPushPage(
    val bookId: String = "",
    val chapterIndex: Int = 0,
    val data: ChapterEndPushPage? = null,
) : Serializable

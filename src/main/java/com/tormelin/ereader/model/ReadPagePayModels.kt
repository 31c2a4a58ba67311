package com.tormelin.ereader.model

import java.io.Serializable

/**
 * A discount the pay hint offers (its words in text): one chapter (isSingleChapterBuy) or a batch
 * of value chapters by batchBuyStatus (2 buys at once, 3 opens chargeUrl).
 */
data class ChapterDiscountInfo(
    val text: String? = null,
    val value: String? = null,
    val unlockValue: String? = null,
    val isSingleChapterBuy: Boolean = false,
    val chargeUrl: String? = null,
    val batchBuyStatus: Int = 0,
) : Serializable

/**
 * The bulk-buy offer the reader keeps while its dialog is open.
 */
class LocalBulkBuyAllInfo : Serializable {
    var bulkBuySession: String? = null
    var payOutUuid: String? = null
    var link: String? = null
    var unlockValue: String? = null
    var totalPrice: Int = 0
    var coinPrice: Int = 0
    var discount: String? = null
    var buyAllDes: String? = null
    var buyAllTxt: String? = null
    var chapterCount: Int = 0
    var isUnlockBuyBottom: Boolean = false
    var isUnlockNumBuy: Boolean = false
    var newBookNum: Int = 0
}

/**
 * The bulk-buy offer as the server sends it to the bulk-buy dialog.
 */
data class RemoteBulkBuyAllInfo(
    val totalPrice: Int = 0,
    val coinPrice: Int = 0,
    val discount: String? = null,
    val buyAllDes: String? = null,
    val buyAllTxt: String? = null,
    val chapterCount: Int = 0,
    val isUnlockBuyBottom: Boolean = false,
    val isUnlockNumBuy: Boolean = false,
    val newBookNum: Int = 0,
) : Serializable

/**
 * What the unlock-N-chapters dialog confirmed.
 */
data class UnlockDialogParams(
    /** How many chapters to unlock; null for all that are left. */
    val unlockValue: String? = null,
) : Serializable

/**
 * The confirmation asked before a bulk buy.
 */
data class BulkBuyConfirmPage(
    val content: BulkBuyConfirmContent = BulkBuyConfirmContent(),
    val pageProtocol: BulkBuyPageProtocol = BulkBuyPageProtocol(),
) : Serializable

data class BulkBuyConfirmContent(
    val message: String? = null,
) : Serializable

data class BulkBuyPageProtocol(
    val requestContext: BulkBuyRequestContext? = null,
) : Serializable

data class BulkBuyRequestContext(
    val bulkBuyMeteData: String? = null,
) : Serializable

/**
 * The whole book offered for one price.
 */
data class FullBook(
    val bookId: String,
    val name: String,
    val author: String,
    val img: String,
    val fullPrice: Int,
    val chapter: Chapter,
    val chapterIndex: Int,
) : Serializable

/**
 * A chapter unlocked for a while (unlockType 0 by an ad, 1 by free coins) that has expired.
 */
data class LocalPurchasedChapterInfo(
    val unlockType: Int = -1,
    val unlockExpireDays: Int = 0,
) : Serializable

/**
 * A recharge started from a web page that the reader finishes once the payment is back.
 */
data class LocalH5RechargeRequestItem(
    val payCodeServer: Int,
    val payCustomData: String,
    val rechargeTarget: Int,
    val rechargeExtParam: String,
) : Serializable

/**
 * A link the pay hint opens, with the recharge it leads to.
 */
data class LocalReadPagePayHintNdAction(
    val ndAction: String? = null,
    val pageSource: String? = null,
    val isRechargeTargetValid: Boolean = false,
    val rechargeTarget: Int = 0,
) : Serializable

data class LocalChapterPreviewRechargeBuyNowExposure(
    val bookId: String = "",
    val chapterId: String = "",
    val isOverExposure: Boolean = false,
) : Serializable

data class LocalReadPageChapterEndRechargeExposure(
    val bookId: String = "",
    val chapterIndex: Int = 0,
    val costKey: String? = null,
) : Serializable

/**
 * The reward of a watched ad, and whether one more ad may be watched for more.
 */
data class ReceiveTaskPointRewardExtraAd(
    val hasExtraAd: Boolean = false,
    val serverReturnDescription: String? = null,
) : Serializable

/**
 * The reading task shown in the reader's bottom bar; taskId 0 opens ndAction.
 */
data class ReadingPushTask(
    val isShow: Boolean = false,
    val imgUrl: String? = null,
    val title: String? = null,
    val subTitle: String? = null,
    val btnName: String? = null,
    val taskId: Int = 0,
    val ndAction: String? = null,
    val appRatingPage: AppRatingPage? = null,
) : Serializable

/**
 * What the reading-time report brought: a targeted countdown task, a points task and the
 * recommendation shown on leaving.
 */
data class ReportReadingTimeResult(
    val specialTask: ReadingSpecialTask? = null,
    val readGetPointTask: ReadGetPointTask? = null,
    val returnReadRecommend: ReturnReadRecommendInfo? = null,
) : Serializable

data class ReadingSpecialTask(
    val link: String? = null,
) : Serializable

/** The reward for reading [seconds] in a book, which [desc] tells. */
data class ReadGetPointTask(
    val seconds: Long = 0,
    val desc: String? = null,
) : Serializable

data class ReturnReadRecommendInfo(
    val isShow: Boolean = false,
    val showType: Int = 0,
    val hasRewardList: Boolean = false,
) : Serializable

/**
 * Where a recharge was started from and what it buys, for the recharge report.
 */
class RechargeStats : Serializable {
    private var from: RechargeFrom? = null
    var isRechargeResult = false
    var paySource = 0
    var isFullBuy = false
    var buyCount = 0

    fun setFrom(from: RechargeFrom) {
        this.from = from
    }
}

enum class RechargeFrom {
    BULK_PAGE,
}

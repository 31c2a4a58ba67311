package com.tormelin.ereader.model

/**
 * What a caller hands to the link router along with the link.
 */
data class LocalNdActionExtraParams(
    val bookId: String? = null,
    val page: Int = 0,
    val pageSource: String? = null,
    val source: String? = null,
    val errorMsg: String? = null,
    val rewardPoint: Int = 0,
    val enterReason: Int = 0,
    val adType: String? = null,
    val adPosition: String? = null,
    val isMultiAdTask: Boolean = false,
    val isChapterBuy: Boolean = false,
    val hideBatchBuySelect: Boolean = false,
    val finishOnReturn: Boolean = false,
    val finishCurrentPage: Boolean = false,
    val processClose: Boolean = false,
    val isReplaceMsg: Boolean = false,
    val isLocal: Boolean = false,
    val isFromReader: Boolean = false,
    val fromReader: Boolean = false,
    val fromReadPage: Boolean = false,
    val fromMenu: Boolean = false,
)

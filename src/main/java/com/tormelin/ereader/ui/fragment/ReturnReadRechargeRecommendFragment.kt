/*
 * Builds the leave-the-reader dialogs that each offer one recharge item. withArgs fills the fields
 * of ReturnReadDialogFragment, and info, right after construction. onBindViews then keeps the
 * parent's leave and continue buttons, sets the shared title and takes the message from itemTitle,
 * which each of the four subclasses reads from a different part of info. Tapping the message opens
 * the recharge shop for bookId with source returnRead.
 */
package com.tormelin.ereader.ui.fragment

import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.ReturnReadRechargeRecommendInfo
import com.tormelin.ereader.pay.RechargeShopActivity

/**
 * A recharge item offered when the reader is left: its title, which opens the recharge shop, and
 * the leave and continue choices. Each subclass shows one kind of item of the info.
 */
abstract class ReturnReadRechargeRecommendFragment : ReturnReadDialogFragment() {

    /**
     * Lives only on the instance, not in arguments; when it is null the message is empty.
     */
    internal var info: ReturnReadRechargeRecommendInfo? = null

    /** The title of the item this dialog offers. */
    abstract fun itemTitle(info: ReturnReadRechargeRecommendInfo): String?

    override fun onBindViews() {
        // Keeps the leave and continue buttons as ReturnReadDialogFragment sets them up.
        super.onBindViews()
        setTitleText(getString(R.string.return_read_recommend_title))
        // A null info and a null item title both give an empty message, e.g. a VIP dialog whose
        // info has no vipItem.
        messageView.text = info?.let { itemTitle(it) } ?: ""
        messageView.setOnClickListener {
            // The dialog is not dismissed, so it is still showing when the user comes back from
            // the shop.
            RechargeShopActivity.start(activity, PAGE_SOURCE, bookId, null, null)
        }
    }

    private companion object {
        const val PAGE_SOURCE = "returnRead"
    }
}

/**
 * Sets all four fields and returns the same fragment, so each newInstance stays a single
 * expression.
 */
private fun <T : ReturnReadRechargeRecommendFragment> T.withArgs(
    bookId: String,
    info: ReturnReadRechargeRecommendInfo,
    closeLink: String,
    actionUrl: String?,
): T = also {
    it.bookId = bookId
    it.info = info
    it.closeLink = closeLink
    it.actionUrl = actionUrl
}

/** Offers the daily coins bundle card. */
class ReturnReadRechargeRecommendCoinsBundleFragment : ReturnReadRechargeRecommendFragment() {
    override fun itemTitle(info: ReturnReadRechargeRecommendInfo) = info.cardInfo?.title

    companion object {
        fun newInstance(bookId: String, info: ReturnReadRechargeRecommendInfo, closeLink: String, actionUrl: String?) =
            ReturnReadRechargeRecommendCoinsBundleFragment().withArgs(bookId, info, closeLink, actionUrl)
    }
}

/** Offers a coin pack. */
class ReturnReadRechargeRecommendCoinItemFragment : ReturnReadRechargeRecommendFragment() {
    override fun itemTitle(info: ReturnReadRechargeRecommendInfo) = info.coinShopItem?.title

    companion object {
        fun newInstance(bookId: String, info: ReturnReadRechargeRecommendInfo, closeLink: String, actionUrl: String?) =
            ReturnReadRechargeRecommendCoinItemFragment().withArgs(bookId, info, closeLink, actionUrl)
    }
}

/** Offers the SVIP card. */
class ReturnReadRechargeRecommendSVIPFragment : ReturnReadRechargeRecommendFragment() {
    override fun itemTitle(info: ReturnReadRechargeRecommendInfo) = info.svipItem?.title

    companion object {
        fun newInstance(bookId: String, info: ReturnReadRechargeRecommendInfo, closeLink: String, actionUrl: String?) =
            ReturnReadRechargeRecommendSVIPFragment().withArgs(bookId, info, closeLink, actionUrl)
    }
}

/** Offers the VIP card. */
class ReturnReadRechargeRecommendVIPFragment : ReturnReadRechargeRecommendFragment() {
    override fun itemTitle(info: ReturnReadRechargeRecommendInfo) = info.vipItem?.title

    companion object {
        fun newInstance(bookId: String, info: ReturnReadRechargeRecommendInfo, closeLink: String, actionUrl: String?) =
            ReturnReadRechargeRecommendVIPFragment().withArgs(bookId, info, closeLink, actionUrl)
    }
}

package com.tormelin.ereader.ui.activity

import android.content.DialogInterface
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.tormelin.app.ereader.R
import com.tormelin.component.widgets.dialog.SimpleProgressDialog
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.business.SensorsDataHelper
import com.tormelin.ereader.core.util.AppUtil
import com.tormelin.ereader.model.ChapterDiscountInfo
import com.tormelin.ereader.model.ChapterPreviewAd
import com.tormelin.ereader.model.LocalBulkBuyAllInfo
import com.tormelin.ereader.model.LocalChapterEndPushPage
import com.tormelin.ereader.model.LocalH5RechargeRequestItem
import com.tormelin.ereader.model.LocalNdActionExtraParams
import com.tormelin.ereader.model.LocalReadPagePayHintNdAction
import com.tormelin.ereader.model.LocalRechargeResult
import com.tormelin.ereader.model.ReadingPushTask
import com.tormelin.ereader.pay.RechargeShopActivity
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.tormelin.ereader.readerengine.model.ReadPageChapterInfo
import com.tormelin.ereader.readerengine.model.ReadPagePayRequestItem
import com.tormelin.ereader.readerengine.page.APageLoader
import com.tormelin.ereader.readerengine.page.PageView
import com.tormelin.ereader.readerengine.popupwindow.ReadLongPressPopView
import com.tormelin.ereader.readerengine.popupwindow.ReadSettingsPopView
import com.tormelin.ereader.repository.PayBizManager
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.ui.fragment.BulkBuyDialogFragment
import com.tormelin.ereader.ui.fragment.FixedPriceDialogFragment
import com.tormelin.ereader.ui.fragment.ReadPagePopupTaskDialogFragment
import com.tormelin.ereader.util.NdActionUtil
import com.tormelin.ereader.viewmodel.ReadBookViewModel
import com.tormelin.ereader.widget.ContentCloseDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReadBookActivity : BaseBizActivity(), View.OnTouchListener, View.OnClickListener,
    BulkBuyDialogFragment.OnBulkBuyDialogFragmentListener,
    FixedPriceDialogFragment.FixedPriceDialogFragmentListener {
    private lateinit var bulkBuyPopupTipView: TextView
    private lateinit var adContainer: FrameLayout
    private lateinit var settingsPopView: ReadSettingsPopView
    private lateinit var maskView2: View
    private lateinit var pageView: PageView
    private lateinit var bottomContainer: FrameLayout
    private lateinit var longPressPopView: ReadLongPressPopView
    private lateinit var containerView: FrameLayout
    private var h5RechargeRequest: LocalH5RechargeRequestItem? = null

    // 批量购买的章节价格
    private var bulkBuyAllInfo: LocalBulkBuyAllInfo? = null

    // 批量购买折扣信息
    private var chapterDiscountInfo: ChapterDiscountInfo? = null

    /***
     * 阅读推送任务信息
     */
    private var readingPushTask: ReadingPushTask? = null
    private var chapterIndex = 0

    /***
     * 是否购买中
     */
    private var buyInProgress = false
    private var isAdShowing = false
    private var pageLoader: APageLoader? = null
    private var loadJob: Job? = null
    private var isAdPreloaded = false

    private var timeAndBatteryReceiver: TimeAndBatteryInfoReceiver? = null
    private var chapterPageIndex = 0
    private var chapterPosition = 0
    private lateinit var progressDialog: SimpleProgressDialog
    private var bookId: String = ""
    private var chapterId: String = ""
    private var pageIndex = 0
    private val viewModel: ReadBookViewModel by lazy { createViewModel() }
    /**
     * The animation is loaded on first use and reused after that.
     */
    private val slideUpInAnimation: Animation by lazy { getLoadPopBottomInAnimation() }
    private lateinit var readBookControl: ReadBookControl
    private lateinit var bookInfo: ReadPageBookInfo
    private lateinit var chapterKey: String

    private fun refreshReadPage(event: Unit) {
        this.updateThemeViews()
        hidePageView(false)
        pageLoader?.refreshStyle()
    }

    private fun onChapterEndPushPageLoaded(page: LocalChapterEndPushPage) {
        // Both checks are needed: a blank id is dropped before the comparison, and a page for
        // another book is ignored, so only the open book's chapters get the data.
        if (page.bookId.isNullOrBlank()) return
        if (page.bookId != bookId) return
        // An index this book does not know ends the update silently, with no notification sent.
        val chapterInfo: ReadPageChapterInfo = bookInfo.getChapterByChapterIndex(page.chapterIndex) ?: return
        chapterInfo.chapterEndPushPage = page.data
        // The notification uses the reader's current chapterPosition, not the page's chapterIndex.
        viewModel.notifyChapterEndPushPageChanged(bookId, chapterPosition)
    }

    private fun reloadPageLoader(event: Unit) {
        hidePageView(false)
        pageLoader?.reload()
    }

    private fun handlePayRequest(payItem: ReadPagePayRequestItem) {
        // Any pending H5 request from an earlier payment is dropped, so only this payment can set
        // one.
        h5RechargeRequest = null
        val rechargeTarget =
            if (payItem.isRechargeTargetValid) payItem.rechargeTarget else 100
        // A pending H5 request is kept only for non-native pay codes that carry custom data.
        // Native codes and blank data leave it null.
        if (!PayBizManager.isNativePayCode(payItem.payCodeServer) && !payItem.payRequestItem.payCustomData.isNullOrBlank()) {
            h5RechargeRequest = LocalH5RechargeRequestItem(
                payItem.payCodeServer,
                payItem.payRequestItem.payCustomData,
                rechargeTarget,
                payItem.rechargeExtParam
            )
        }
        // The order-create event is tracked before payment starts, and only when report parameters
        // are present.
        payItem.sensorsDataReportParam?.apply {
            SensorsDataHelper.trackEvent("orderCreateAction", this.toEventParamsJson())
        }
        PayBizManager.payWithThirdPartyUrl(
            this,
            0,
            payItem.payCodeServer,
            payItem.payRequestItem,
            payItem.paymentTypeInfo,
            rechargeTarget,
            payItem.rechargeExtParam,
            "half",
            bookId,
            payItem.sensorsDataReportParam
        )
    }

    private fun disableKeepScreenOn() {
        setKeepScreenOn2(false)
    }

    private fun preloadRewardedAd() {
        try {
            loadJob = lifecycleScope.launch {
            }
        } catch (e: Exception) {

        }
    }

    private fun setPendingH5RechargeItem(item: LocalH5RechargeRequestItem) {
        h5RechargeRequest = item
    }

    private fun getLoadPopBottomInAnimation(): Animation {
        return AnimationUtils.loadAnimation(this, R.anim.anim_readbook_pop_bottom_in)
    }

    private fun clearPendingH5RechargeItem(unit: Unit) {
        h5RechargeRequest = null
    }

    private fun getLoadPopBottomOutAnimation(): Animation {
        return AnimationUtils.loadAnimation(this, R.anim.anim_readbook_pop_bottom_out)
    }

    private fun handlePayHintAction(payHintAction: LocalReadPagePayHintNdAction) {
        val bookId: String = this.bookId
        payHintAction.let {
            it.ndAction?.let { ndAction ->
                if (ndAction.isEmpty()) return
                NdActionUtil.executeNdAction(
                    this,
                    ndAction,
                    LocalNdActionExtraParams(
                        errorMsg = chapterKey,
                        bookId = bookId,
                        pageSource = it.pageSource.takeIf { source -> !source.isNullOrEmpty() } ?: "half",
                        rewardPoint = if (it.isRechargeTargetValid) it.rechargeTarget else 100,
                        isChapterBuy = true,
                        hideBatchBuySelect = true
                    )
                )
            }
        }
    }

    private fun getLoadPopTopInAnimation(): Animation {
        return AnimationUtils.loadAnimation(this, R.anim.anim_readbook_pop_top_in)
    }

    private fun openNdAction(action: String?) {
        // A null or empty action opens nothing.
        if (action.isNullOrEmpty()) return
        NdActionUtil.executeNdAction(
            this,
            action,
            LocalNdActionExtraParams(
                enterReason = 398767,
                bookId = bookId,
                isChapterBuy = true
            )
        )
    }

    private fun getLoadPopTopOutAnimation(): Animation {
        return AnimationUtils.loadAnimation(this, R.anim.anim_readbook_pop_top_out)
    }

    private fun onRechargeSuccess(rechargeResult: LocalRechargeResult) {
        // The cached bulk-buy info stays set while the result is dispatched and is cleared only
        // afterwards.
        dispatchRechargeResult(rechargeResult, true)
        clearBulkBuyInfo()
    }

    private fun initFirstInstallBonusFlag() {
        // The flag is set and saved at most once: only on a first-install run and only while it is
        // still unset.
        if (CDConfigs.isFirstInstallRun() && !AppBizDataManager.isFirstInstallBonusFlagSet()) {
            AppBizDataManager.setFirstInstallBonusFlag(true)
            AppBizDataManager.saveFirstInstallState()
        }
    }

    private fun onRechargeRefresh(rechargeResult: LocalRechargeResult?) {
        clearBulkBuyInfo()
    }

    private fun initFirstInstallFlag() {
        // This follows the same rule as the bonus flag and shares the same save call.
        if (CDConfigs.isFirstInstallRun() && !AppBizDataManager.isFirstInstallFlagSet()) {
            AppBizDataManager.setFirstInstallFlag(true)
            AppBizDataManager.saveFirstInstallState()
        }
    }

    private fun onRechargeEmpty(rechargeResult: LocalRechargeResult?) {
    }

    private fun createViewModel(): ReadBookViewModel {
        return this.getViewModel(ReadBookViewModel::class.java)
    }

    // 批量购买折扣提醒
    private fun handleChapterDiscount2(chapterDiscountInfo: ChapterDiscountInfo) {
        chapterDiscountInfo.let {
            val chapterId = chapterId
            // With no current chapter id, nothing is bought or opened. Leaving the let ends the
            // method because nothing follows it.
            if (chapterId.isNullOrBlank())
                return@let
            // For a single-chapter buy, a non-blank charge URL takes precedence and no direct
            // purchase is made.
            if (it.isSingleChapterBuy) {
                if (!it.chargeUrl.isNullOrBlank()) {
                    NdActionUtil.executeNdAction(
                        this,
                        it.chargeUrl,
                        LocalNdActionExtraParams(
                            bookId = this.bookId,
                            pageSource = "half",
                            rewardPoint = 100,
                            isChapterBuy = true,
                            hideBatchBuySelect = true
                        )
                    )
                    return
                }

                if (it.isSingleChapterBuy) {
                    viewModel.buySingleChapter(this.bookId, this.chapterId, isPayHintShowing())
                }
            } else {
                // Status 2 buys the discounted batch directly. Status 3 only opens the charge URL.
                // Any other status does nothing.
                when (it.batchBuyStatus) {
                    2 -> {
                        switchProgressDialog()
                        viewModel.batchBuyChapter(bookId, chapterId, it.value)
                    }

                    3 -> {
                        if (!it.chargeUrl.isNullOrBlank()) {
                            // The discount info is stored in the field only on this path, before
                            // the charge action opens.
                            this.chapterDiscountInfo = it
                            NdActionUtil.executeNdAction(
                                this,
                                it.chargeUrl,
                                LocalNdActionExtraParams(
                                    bookId = this.bookId,
                                    pageSource = "half",
                                    rewardPoint = 103,
                                    isChapterBuy = true,
                                    hideBatchBuySelect = true
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理批量购买
     */
    private fun handleBulkBuyInfo(chapterDiscountInfo: LocalBulkBuyAllInfo) {
        // A null or blank link falls through to the direct batch buy below. A non-blank link
        // stores the info and opens the link instead.
        chapterDiscountInfo.link?.let {
            if (it.isBlank())
                return@let
            bulkBuyAllInfo = chapterDiscountInfo
            NdActionUtil.executeNdAction(
                this,
                chapterDiscountInfo.link,
                LocalNdActionExtraParams(
                    bookId = bookId,
                    pageSource = "half",
                    rewardPoint = 102,
                    isChapterBuy = true,
                    hideBatchBuySelect = true
                )
            )
            return
        }
        switchProgressDialog()
        // This buys the batch using the info's unlockValue, with the progress dialog toggled just
        // before.
        viewModel.batchBuyChapter(bookId, chapterId, chapterDiscountInfo.unlockValue)
    }

    private fun handleBatchBuyResult(buySuccess: Int?) {
        // This toggle pairs with the one made before batchBuyChapter. It runs before the code
        // check, so it happens even for ignored codes.
        switchProgressDialog()
        // Result code 0 maps to true, 1 to false; any other code is ignored
        val success = when (buySuccess) {
            0 -> true
            1 -> false
            else -> return
        }
        viewModel.updateBatchBuyState(this.bookId, success)
    }

    private fun showContentCloseDialog(previewContent: String?) {
        // A null or blank preview shows no dialog.
        if (previewContent.isNullOrBlank()) return
        val contentCloseDialog = ContentCloseDialog(this, readBookControl.getReadContext())
        contentCloseDialog.show()
        contentCloseDialog.setTitle(R.string.sneak_preview)
        contentCloseDialog.setContent(previewContent)
    }

    private fun rechargeShop(balance: Int?) {
        RechargeShopActivity.start(this, "half", bookId, null, balance)
    }

    private fun refreshChapterEndViews(event: Unit) {
        // Views are not updated while the activity is finishing, destroyed or being recreated for
        // a configuration change.
        if (!isFinishing && !isDestroyed && !isChangingConfigurations) {
            updateChapterEndViews()
        }
    }

    private fun onPreviewAdLoaded(previewAd: ChapterPreviewAd) {
        onWatchAdRequested(previewAd)
    }

    private fun onPreviewAdShown(previewAd: ChapterPreviewAd) {
        onWatchAdRequested(previewAd)
    }

    private fun openPopupTaskNdAction(event: Unit) {
        val action = bookInfo.popupTaskEntryInfo.ndActionStr
        NdActionUtil.executeNdAction(
            this,
            action,
            LocalNdActionExtraParams(isChapterBuy = true)
        )
    }

    private fun openWriteComment(event: Unit) {
        // Nothing opens when the activity is no longer valid.
        if (!AppUtil.isActivityValid(
                this,
                ReadBookActivity::class.java.simpleName
            )
        ) return
        WriteBookCommentActivity.start(this, bookId)
    }

    private fun onDialogDismiss(dialogInterface: DialogInterface?) {

    }

    private fun showPopupTaskDialog(event: Unit) {
        ReadPagePopupTaskDialogFragment.newInstance(
            watchAdTaskFreezeManager
        ).show(supportFragmentManager, "readPagePopupTaskDialogFragment")
    }
}

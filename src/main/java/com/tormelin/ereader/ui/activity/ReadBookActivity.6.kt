package com.tormelin.ereader.ui.activity

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.tormelin.app.ereader.R
import com.tormelin.component.widgets.dialog.SimpleProgressDialog
import com.tormelin.ereader.ads.AdManager
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.core.util.AppUtil
import com.tormelin.ereader.core.util.ToastUtil
import com.tormelin.ereader.model.ChapterPreviewAd
import com.tormelin.ereader.model.DailyCoinsBundleBCardInfo
import com.tormelin.ereader.model.LocalBulkBuyAllInfo
import com.tormelin.ereader.model.LocalNdActionExtraParams
import com.tormelin.ereader.model.LocalRechargeOrderStatusResult
import com.tormelin.ereader.model.ReceiveTaskPointRewardExtraAd
import com.tormelin.ereader.model.ReportReadingTimeResult
import com.tormelin.ereader.pay.PayResultCheckDialogFragment
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.tormelin.ereader.readerengine.page.PageView
import com.tormelin.ereader.readerengine.popupwindow.ReadBottomPopView
import com.tormelin.ereader.readerengine.popupwindow.ReadLongPressPopView
import com.tormelin.ereader.readerengine.popupwindow.ReadSettingsPopView
import com.tormelin.ereader.repository.ReadBizReportManager
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.repository.biz.ReadBookDataManager
import com.tormelin.ereader.ui.dialog.TypefaceSelectDialog
import com.tormelin.ereader.ui.fragment.BulkBuyDialogFragment
import com.tormelin.ereader.ui.fragment.DailyCoinsBundleGiftDialogFragment
import com.tormelin.ereader.ui.fragment.FixedPriceDialogFragment
import com.tormelin.ereader.ui.fragment.ReadPageCoolingFinishedFragment
import com.tormelin.ereader.ui.fragment.ReadPagePopupTaskDialogFragment
import com.tormelin.ereader.ui.fragment.ReceiveReadTaskRewardToastFragment
import com.tormelin.ereader.ui.fragment.ReceiveReadTaskRewardWatchAdFragment
import com.tormelin.ereader.ui.widget.ReadPageTargetedCountDownView
import com.tormelin.ereader.util.NdActionUtil
import com.tormelin.ereader.util.WatchAdTaskFreezeManager
import com.tormelin.ereader.widget.CommonDialog
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

import java.util.HashMap

/**
 * 阅读界面主 Activity。
 */
class ReadBookActivity : BaseBizActivity(), View.OnTouchListener, View.OnClickListener,
    BulkBuyDialogFragment.OnBulkBuyDialogFragmentListener,
    FixedPriceDialogFragment.FixedPriceDialogFragmentListener {

    // ==================== 视图 ====================
    lateinit var bulkBuyDiscountView: TextView
    lateinit var chapterTitleView: TextView
    lateinit var lightButton: ImageView
    lateinit var bottomTextView: TextView
    lateinit var iconImageView: ImageView
    lateinit var bottomBarLayout: ConstraintLayout
    lateinit var discountTextView: TextView
    lateinit var bottomActionLayout: LinearLayout
    lateinit var backButton: ImageView
    lateinit var bookDetailButton: ImageView
    lateinit var moreButton: ImageView
    lateinit var maskView: View
    lateinit var settingsPopView: ReadSettingsPopView
    lateinit var bottomPopView: ReadBottomPopView
    lateinit var topContainer: FrameLayout
    lateinit var coverView: View
    lateinit var centerContainer: FrameLayout
    lateinit var targetedCountDownView: ReadPageTargetedCountDownView
    lateinit var pageView: PageView
    lateinit var menuContainer: FrameLayout
    lateinit var longPressPopView: ReadLongPressPopView
    lateinit var bottomContainer: FrameLayout

    /** 承载临时插入视图的容器 */
    lateinit var containerView: FrameLayout

    // ==================== 批量购买 ====================
    var bulkBuyAllInfo: LocalBulkBuyAllInfo? = null

    // ==================== 页面状态标记 ====================
    var coolingFinishedShown = false
    var isPageVisible = false
    var isCountDownRunning = false
    var isChapterLocked = false
    /**
     * When true, leaving the reader skips the add-to-shelf prompt and goes through exitReader().
     */
    var fromPush = false
    /**
     * Passed to NdActionUtil as finishCurrentPage when an action link is opened from this page.
     */
    var finishOnReturn = false

    // ==================== 书籍 & 章节状态 ====================
    var chapterPageIndex = 0
    var chapterIndex = 0
    lateinit var progressDialog: SimpleProgressDialog
    var bookId = ""
    var bookName = ""
    var chapterId = ""
    var chapterName = ""

    /** 待上报的章节阅读时长 */
    val chapterReadTimes = HashMap<String, Long>()
    lateinit var bookInfo: ReadPageBookInfo
    lateinit var watchAdFreezeManager: WatchAdTaskFreezeManager
    val mFreezePercentListener = object : WatchAdTaskFreezeManager.FreezePercentListener {
        override fun onFreezePercentChanged(percent: Int) {
        }
    }
    var bookTag = ""
    lateinit var readingTimeResult: ReportReadingTimeResult

    /**
     * 冷却结束事件：当前阅读页在前台、且没有其他任务弹窗时，弹出冷却结束弹窗（仅弹一次）。
     */
    fun onReadCoolingFinished(activity: ReadBookActivity, unit: Unit) {
        // The cooling-finished dialog opens at most once at a time. It is skipped unless this
        // screen is the top activity, and also while a popup task dialog, another cooling-finished
        // dialog or a pending popup from ReadBookDataManager exists.
        if (!activity.coolingFinishedShown && AppUtil.isTopActivity(activity, ReadBookActivity::class.java.simpleName)) {
            var hasPopupTaskDialog = false
            var hasCoolingFinishedDialog = false
            for (fragment in activity.supportFragmentManager.fragments) {
                if (fragment is ReadPagePopupTaskDialogFragment) {
                    hasPopupTaskDialog = true
                }
                if (fragment is ReadPageCoolingFinishedFragment) {
                    hasCoolingFinishedDialog = true
                }
            }
            if (!hasPopupTaskDialog && !hasCoolingFinishedDialog && !ReadBookDataManager.hasPendingPopup()) {
                // The flag is set before show(), so a repeat event that arrives before the
                // fragment is added cannot open a second copy. Only the fragment's finished
                // callback clears it again.
                activity.coolingFinishedShown = true
                val fragment = ReadPageCoolingFinishedFragment.newInstance(activity.bookInfo.popupTaskEntryInfo.info)
                fragment.setOnCoolingFinishedListener {
                    activity.coolingFinishedShown = false
                }
                fragment.show(activity.supportFragmentManager, "readPageCoolingFinishedFragment")
            }
        }
    }

    /** 点击后将视图从容器中移除 */
    @SensorsDataInstrumented
    fun onRemoveViewClick(activity: ReadBookActivity, view: View, clickedView: View) {
        // Removal is skipped once the activity is finishing or destroyed, and any error from
        // removeView is swallowed. The click is tracked on both paths.
        if (!activity.isFinishing && !activity.isDestroyed) {
            runCatching {
                activity.containerView.removeView(view)
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(clickedView)
            return
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(clickedView)
    }

    fun onReadingTimeReported(activity: ReadBookActivity, result: ReportReadingTimeResult) {
        activity.readingTimeResult = result
        activity.updateReadingTimeUi()
        activity.updateReadingTaskUi()
    }

    fun removeContainerChild(activity: ReadBookActivity, view: View) {
        // Same guard as onRemoveViewClick, without click tracking.
        if (!activity.isFinishing && !activity.isDestroyed) {
            runCatching {
                activity.containerView.removeView(view)
            }
        }
    }

    /**
     * 领取任务奖励：有额外广告时弹观看广告弹窗；任务弹窗已显示时仅 Toast 提示；否则弹奖励提示。
     */
    fun onReceiveTaskPointReward(activity: ReadBookActivity, ad: ReceiveTaskPointRewardExtraAd) {
        // An extra ad takes priority: the watch-ad dialog is shown and neither the toast nor the
        // reward dialog follows.
        if (ad.hasExtraAd) {
            ReceiveReadTaskRewardWatchAdFragment.newInstance(ad)
                .show(activity.supportFragmentManager, "receiveReadTaskRewardWatchAdFragment")
            return
        }
        for (fragment in activity.supportFragmentManager.fragments) {
            // While a popup task dialog is open, the reward dialog is never shown. The server
            // description is toasted only when it is non-blank, and the method returns either way.
            if (fragment is ReadPagePopupTaskDialogFragment) {
                val serverReturnDescription = ad.serverReturnDescription
                if (!serverReturnDescription.isNullOrBlank()) {
                    ToastUtil.showToast(activity, ad.serverReturnDescription)
                }
                return
            }
        }
        ReceiveReadTaskRewardToastFragment.newInstance(ad)
            .show(activity.supportFragmentManager, "receiveReadTaskRewardToastFragment")
    }

    fun onHideReadMenu(activity: ReadBookActivity, unit: Unit) {
        // Hiding is skipped when the menu is not visible.
        if (activity.menuContainer.visibility == View.VISIBLE) {
            activity.hideReadMenu()
        }
    }

    /**
     * 返回键拦截：若书籍不在书架，先弹 [CommonDialog] 提示加书架。
     */
    private fun handleBackPressed() {
        val inShelf = AppBizDataManager.isBookInShelf(bookId)

        // Books already in the shelf, or opened from a push, leave through exitReader() with no
        // prompt.
        if (inShelf || fromPush) {
            exitReader()
            return
        }

        val chapterInfo = bookInfo.getChapterByChapterIndex(chapterIndex)
        // Without a bookId or a chapter at chapterIndex there is nothing to add to the shelf, so
        // the screen finishes directly.
        if (bookId.isNullOrEmpty() || chapterInfo == null) {
            finish()
            return
        }

        val dialog = CommonDialog(this)
        dialog.setOnConfirmListener(object : CommonDialog.OnConfirmListener {
            override fun onConfirmClick(confirm: Boolean) {
                // The book is added only on confirm, but the screen finishes on either choice.
                if (confirm) {
                    viewModel.addBookToBookshelf(bookId, chapterInfo)
                }
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
                finish()
            }
        })

        dialog.show()
        dialog.setMessage(R.string.check_add_bookshelf)
    }

    fun showDailyCoinsBundleGift(activity: ReadBookActivity, info: DailyCoinsBundleBCardInfo) {
        DailyCoinsBundleGiftDialogFragment.newInstance(true, info)
            .show(activity.supportFragmentManager, "dailyCoinsBundleGiftDialogFragment")
    }

    fun onChapterRefreshRequested(activity: ReadBookActivity, index: Int?) {
        val currentIndex = activity.chapterIndex
        // A null index never triggers a refresh. Only a request for the chapter currently shown
        // reloads it.
        if (index != null && currentIndex == index) {
            activity.viewModel.refreshCurrentChapter(activity.bookId)
        }
    }

    fun onReadPageReload(activity: ReadBookActivity, unit: Unit) {
        // Page state is reset before the new read-page data is requested.
        activity.resetReadPage()
        activity.viewModel.requestReadPageData(activity.bookId)
    }

    fun onBookshelfChanged(activity: ReadBookActivity, changedBookId: String?) {
        // The shelf button is refreshed for every change. Content reloads only for this book,
        // while the page is visible and the chapter is locked.
        activity.updateAddToBookshelfButton()
        if (changedBookId == activity.bookId && activity.isPageVisible && activity.isChapterLocked) {
            activity.viewModel.reloadChapterContent()
        }
    }

    private fun observeViewModel() {
        val activity = this
        with(viewModel) {
            // Each observer is bound to this activity as lifecycle owner and receives values only
            // while the activity is active.
            bookInfoData.observe(this@ReadBookActivity) { body ->
                applyBookInfo(activity, body)
            }
            pageInfoData.observe(this@ReadBookActivity) { result ->
                handlePageInfoResult(activity, result)
            }
            buyData.observe(this@ReadBookActivity) { result ->
                handleBuyResult(activity, result)
            }
            rechargeData.observe(this@ReadBookActivity) { result ->
                handleRechargeResult(activity, result)
            }
            buy2Data.observe(this@ReadBookActivity) { result ->
                handleBuyResult2(activity, result)
            }
            bulkBuyData.observe(this@ReadBookActivity) { result ->
                handleBulkBuyConfirm(activity, result)
            }
            fixedPriceData.observe(this@ReadBookActivity) { result ->
                handleFixedPriceResult(activity, result)
            }
            autoBulkBuyData.observe(this@ReadBookActivity) { result ->
                handleAutoBulkBuyResult(activity, result)
            }
            readPushData.observe(this@ReadBookActivity) { task ->
                handleReadingPush(activity, task)
            }
            refreshData.observe(this@ReadBookActivity) {
                onRefreshRequested(activity, it)
            }
            chapterDiscountData.observe(this@ReadBookActivity) { body ->
                handleChapterDiscount(activity, body)
            }
            receiveRewardData.observe(this@ReadBookActivity) { response ->
                showReceiveTaskReward(activity, response)
            }
            purchasedInfoData.observe(this@ReadBookActivity) { body ->
                onPurchaseInfoChanged(activity, body)
            }
            rechargeStatusData.observe(this@ReadBookActivity) { response ->
                onBuyResult(activity, response)
            }
            appRatingData.observe(this@ReadBookActivity) { body ->
                onAppRatingChanged(activity, body)
            }
            refreshLoaderData.observe(this@ReadBookActivity) {
                onLoaderRefresh(activity, it)
            }
            chapterEndPushData.observe(this@ReadBookActivity) { body ->
                onChapterEndPush(activity, body)
            }
            costKeysData.observe(this@ReadBookActivity) { response ->
                onCostKeysSelected(activity, response)
            }
            rechargeResultData.observe(this@ReadBookActivity) { result ->
                onRechargeResult(activity, result)
            }
            previewExposureData.observe(this@ReadBookActivity) { response ->
                onPreviewExposure(activity, response)
            }
            chapterEndExposureData.observe(this@ReadBookActivity) { response ->
                onEndRechargeExposure(activity, response)
            }
            chapterEndPushPageData.observe(this@ReadBookActivity) { body ->
                bindChapterEndPushPage(activity, body)
            }
            rechargeOrderStatusData.observe(this@ReadBookActivity) { result ->
                handleRechargeOrderStatus(activity, result)
            }
        }
    }

    fun onBookStatusRefresh(activity: ReadBookActivity, unit: Unit) {
        activity.viewModel.refreshBookStatus(activity.bookId)
    }

    /**
     * 充值订单状态：成功则走成功流程；失败且不再重试时弹出支付结果确认弹窗。
     */
    fun handleRechargeOrderStatus(activity: ReadBookActivity, result: LocalRechargeOrderStatusResult): Unit {
        // The progress dialog is dismissed for every outcome. A failure whose isRetry() is true
        // shows nothing here.
        activity.dismissProgressDialog()
        if (result.isSuccess()) {
            activity.onRechargeSuccess(result)
        } else if (!result.isRetry()) {
            PayResultCheckDialogFragment.newInstance(false) { retryRechargeOrderCheck(activity, result) }
                .show(activity.supportFragmentManager, "payResultCheckDialogFragment")
        }
    }

    fun openNdAction(activity: ReadBookActivity, link: String?) {
        // finishOnReturn is read at call time, so later changes to it do not affect actions
        // already started.
        val finishCurrentPage = activity.finishOnReturn
        NdActionUtil.executeNdAction(
            activity, link,
            LocalNdActionExtraParams(finishCurrentPage = finishCurrentPage, fromReadPage = true)
        )
    }

    fun retryRechargeOrderCheck(activity: ReadBookActivity, result: LocalRechargeOrderStatusResult): Unit {
        activity.showProgressDialog()
        // The retry passes the same customData, rechargeTarget and rechargeExtParam, so it checks
        // the same order. The second argument is true on this path.
        activity.viewModel.checkRechargeOrderStatus(
            result.customData, true, result.rechargeTarget, result.rechargeExtParam
        )
    }

    /** 上报当前章节及累计的阅读时长 */
    fun reportReadingData() {
        val id = bookId
        // Nothing is reported, and the accumulated times are kept, while bookId is blank.
        if (!id.isNullOrBlank()) {
            ReadBizReportManager.reportReadingChapter(bookId, chapterId)
            // The map is handed over as a copy and then cleared. The report keeps its own
            // snapshot, and timing for the next period starts from empty.
            if (!chapterReadTimes.isNullOrEmpty()) {
                ReadBizReportManager.reportChapterReadTimes(bookId, chapterReadTimes.toMutableMap())
                chapterReadTimes.clear()
            }
        }
    }

    /** 保存阅读记录；书名为空时取书籍信息中的书名 */
    fun saveReadRecord() {
        var name: String? = bookName
        // bookInfo.name is used only when bookName is blank and bookInfo.name is not. Otherwise
        // the blank bookName is saved as is.
        if (name.isNullOrBlank()) {
            val infoName = bookInfo.name
            if (!infoName.isNullOrBlank()) {
                name = bookInfo.name
            }
        }
        ReadBizReportManager.reportReadChapter(bookId, chapterIndex)
        ReadBookDataManager.saveReadProgress(bookId, name, chapterIndex, chapterPageIndex, chapterId, chapterName)
    }

    fun watchChapterPreviewAd(previewAd: ChapterPreviewAd) {
        try {
            // While the freeze manager reports freezing, only a toast is shown and no ad action
            // runs.
            if (watchAdFreezeManager.isFreezing()) {
                ToastUtil.showToastRes(this, R.string.watch_ad_freezing_toast)
                return
            }
            // A normal type maps to "OnceRewardAd" and a multi-task type to "NTimesRewardAd". Any
            // other type sends an empty string.
            val adType = if (previewAd.isNormalWatchAdType()) "OnceRewardAd"
            else if (previewAd.isWatchAdTaskTypeMulti()) "NTimesRewardAd" else ""
            val ndActionLink = previewAd.ndActionLink
            val watchAdTaskTypeMulti = previewAd.isWatchAdTaskTypeMulti()
            val currentBookId = bookId
            NdActionUtil.executeNdAction(
                this, ndActionLink,
                LocalNdActionExtraParams(
                    source = "readPage",
                    bookId = currentBookId,
                    adType = adType,
                    isMultiAdTask = watchAdTaskTypeMulti,
                    adPosition = "screen_half_reward",
                    fromReadPage = true
                )
            )
            // This tracking event is sent only if executeNdAction returns without throwing. Any
            // exception ends the method silently.
            AdManager.trackAdEvent("admob_proceed_to_watch", "08", "screen_half_reward")
        } catch (e: Exception) {
        }
    }

    /**
     * 字体选择弹窗：字体选中后刷新当前页字体。
     */
    fun showTypefaceSelectDialog() {
        val dialog = TypefaceSelectDialog(this)
        dialog.show()
        // The listener is attached after show(), so a selection must come through this listener to
        // refresh the page font.
        dialog.setOnTypefaceSelectListener(object : TypefaceSelectDialog.OnTypefaceSelectListener {
            override fun onTypefaceSelected() {
                // getPageLoader may return null, in which case the font change is not applied to
                // the current page.
                val loader = getPageLoader(this@ReadBookActivity)
                loader?.refreshFont()
            }
        })
    }
}

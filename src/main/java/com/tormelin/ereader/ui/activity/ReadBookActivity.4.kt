package com.tormelin.ereader.ui.activity

import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.tormelin.app.ereader.R
import com.tormelin.component.widgets.dialog.SimpleProgressDialog
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.base.ViewResult
import com.tormelin.ereader.core.business.CDApplication
import com.tormelin.ereader.core.util.ToastUtil
import com.tormelin.ereader.model.AppRatingPage
import com.tormelin.ereader.model.BookBasicInfo
import com.tormelin.ereader.model.LocalChapterEndPushPage
import com.tormelin.ereader.model.LocalChapterPreviewRechargeBuyNowExposure
import com.tormelin.ereader.model.LocalNdActionExtraParams
import com.tormelin.ereader.model.LocalPurchasedChapterInfo
import com.tormelin.ereader.model.LocalReadPageChapterEndRechargeExposure
import com.tormelin.ereader.model.ReceiveTaskPointRewardExtraAd
import com.tormelin.ereader.model.RechargeOrderStatusResult
import com.tormelin.ereader.model.ReportReadingTimeResult
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.tormelin.ereader.readerengine.model.ReadPageChapterInfo
import com.tormelin.ereader.readerengine.page.APageLoader
import com.tormelin.ereader.readerengine.popupwindow.ReadBottomPopView
import com.tormelin.ereader.repository.PayBizManager
import com.tormelin.ereader.ui.fragment.BulkBuyDialogFragment
import com.tormelin.ereader.ui.fragment.FixedPriceDialogFragment
import com.tormelin.ereader.ui.fragment.ReceiveReadTaskRewardToastFragment
import com.tormelin.ereader.ui.fragment.ReceiveReadTaskRewardWatchAdFragment
import com.tormelin.ereader.ui.widget.ReadPageTargetedCountDownView
import com.tormelin.ereader.util.NdActionUtil
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import java.util.ArrayList
import java.util.HashMap
import kotlin.NoWhenBranchMatchedException

class ReadBookActivity : BaseBizActivity(), View.OnTouchListener, View.OnClickListener,
    BulkBuyDialogFragment.OnBulkBuyDialogFragmentListener,
    FixedPriceDialogFragment.FixedPriceDialogFragmentListener {

    companion object {
        @JvmStatic
        fun showReadTaskReward(
            activity: ReadBookActivity,
            ad: ReceiveTaskPointRewardExtraAd
        ) {
            // hasExtraAd picks the dialog: with an extra ad the user is offered the watch-ad
            // variant, otherwise only a toast-style reward fragment. The two tags differ so each
            // fragment can be looked up on its own in the fragment manager.
            if (ad.hasExtraAd) {
                ReceiveReadTaskRewardWatchAdFragment.newInstance(ad).show(
                    activity.supportFragmentManager,
                    "receiveReadTaskRewardWatchAdFragment"
                )
            } else {
                ReceiveReadTaskRewardToastFragment.newInstance(ad).show(
                    activity.supportFragmentManager,
                    "receiveReadTaskRewardToastFragment"
                )
            }
        }

        @JvmStatic
        fun getMenuVisible(activity: ReadBookActivity) : Boolean {
            return activity.isDiscountShown
        }

        @JvmStatic
        fun getBookLoaded(activity: ReadBookActivity) : Boolean {
            return activity.bookLoaded
        }

        @JvmStatic
        fun getTtsPlaying(activity: ReadBookActivity) : Boolean {
            return activity.isBookReady
        }

        @JvmStatic
        fun getFullScreen(activity: ReadBookActivity) : Boolean {
            return activity.autoBuyPending
        }

        @JvmStatic
        fun getHandler(activity: ReadBookActivity) : Handler {
            return activity.handler
        }

        @JvmStatic
        fun getPageHeight(activity: ReadBookActivity) : Int {
            return activity.lastPageIndex
        }

        @JvmStatic
        fun getPageWidth(activity: ReadBookActivity) : Int {
            return activity.currentChapterIndex
        }

        @JvmStatic
        fun getPageFrom(activity: ReadBookActivity) : String {
            return activity.chapterName
        }

        @JvmStatic
        fun getStartChapterIndex(activity: ReadBookActivity) : Int {
            return activity.chapterIndex3
        }

        @JvmStatic
        fun getChapterId(activity: ReadBookActivity) : String {
            return activity.chapterId
        }

        @JvmStatic
        fun getBookId(activity: ReadBookActivity) : String {
            return activity.bookId
        }

        @JvmStatic
        fun updatePageIndex(activity: ReadBookActivity, pageIndex: Int?) {
            // A null pageLoader makes this a no-op, and the same holds for refresh, stop and hide
            // below.
            activity.pageLoader?.setPageIndex(pageIndex)
        }

        @JvmStatic
        @SensorsDataInstrumented
        fun onCloseClick(activity: ReadBookActivity, view: View) {
            activity.handleBackPressed()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        @JvmStatic
        fun onPurchaseInfoChanged(activity: ReadBookActivity, info: LocalPurchasedChapterInfo?) {
            // Null purchase info is ignored, so no expiry tip is shown without chapter data.
            if (info != null) {
                activity.showChapterExpiredTip(info)
            }
        }

        @JvmStatic
        fun reloadBook(activity: ReadBookActivity) {
            activity.updateSystemBarStyle()
        }

        @JvmStatic
        fun onChapterReady(activity: ReadBookActivity) {
            activity.clearAdContainer()
        }

        @JvmStatic
        fun onPageReady(activity: ReadBookActivity) {
            activity.updateChapterEndViews()
        }

        @JvmStatic
        fun updateTaskView(activity: ReadBookActivity) {
            activity.hideOverlayViews()
        }

        @JvmStatic
        fun showTaskPanel(activity: ReadBookActivity) {
            activity.showMenu()
        }

        @JvmStatic
        fun hideTaskPanel(activity: ReadBookActivity) {
            activity.switchProgressDialog()
        }

        @JvmStatic
        fun setChapterIndex(activity: ReadBookActivity, chapterIndex: Int) {
            activity.showBuyFullBookDialog(chapterIndex)
        }

        @JvmStatic
        fun setBatteryReceiver(self: ReadBookActivity, info: TimeAndBatteryInfoReceiver?) {
            self.timeAndBatteryReceiver = info
        }

        @JvmStatic
        fun onChapterLoaded(activity: ReadBookActivity, chapter: ReadPageChapterInfo) {
            activity.switchProgressDialog()

            activity.getViewModel().requestChapterBuyInfo(chapter.bookId, chapter.chapter.id, activity.isPayHintShowing())
        }

        @JvmStatic
        @SensorsDataInstrumented
        fun onBulkBuyClick(activity: ReadBookActivity, view: View) {
            // A chapter index with no entry in bookInfo gives null and is treated as a non-preview
            // chapter.
            val chapterInfo = activity.bookInfo.getChapterByChapterIndex(activity.chapterIndex3)
            // A chapter that is only shown as a preview is bought from the "half" entry
            val source = if (chapterInfo?.previewPage != null) "half" else ""

            BulkBuyDialogFragment.newInstance(activity.bookId, activity.chapterId, true, source)
                .show(activity.supportFragmentManager, "bulkBuyDialogFragmentTag")
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        @JvmStatic
        fun onBuyResult(activity: ReadBookActivity, result: ViewResult<*, *>) {
            // Dialogs are dismissed for every result, Loading included, and a Loading result then
            // returns without further work.
            activity.dismissProgressDialogs()
            if (result is ViewResult.Loading) {
                return
            } else {
                if (result is ViewResult.Success) {
                    // Only the toast depends on non-null data. initReader runs for every Success,
                    // so the reader is rebuilt even when the payload is null.
                    if (result.data != null) {
                        val message = result.message
                        // A null or empty server message falls back to the buy_success string
                        // resource.
                        if (message != null && message.length != 0) {
                            ToastUtil.showToast(activity, message)
                        } else {
                            ToastUtil.showToastRes(activity, R.string.buy_success)
                        }
                    }

                    activity.initReader()
                } else {
                    // A result that is neither Loading, Success nor Error throws
                    // NoWhenBranchMatchedException, the same as an exhaustive when over
                    // ViewResult.
                    if (result !is ViewResult.Error) {
                        throw NoWhenBranchMatchedException()
                    }

                    // Book info is reloaded on every error before any toast, so purchase state is
                    // refetched even when the throwable is null or its message is blank. In that
                    // case no toast is shown.
                    activity.getViewModel().reloadBookInfo(activity.bookId)
                    val throwable = result.throwable
                    if (throwable != null) {
                        val errorDesc = throwable.message
                        if (!errorDesc.isNullOrBlank()) {
                            ToastUtil.showToast(activity, errorDesc)
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun onChapterPrepared(activity: ReadBookActivity, chapter: ReadPageChapterInfo) {
            activity.switchProgressDialog()
            activity.getViewModel().requestChapterContent(chapter.bookId, chapter.chapter.id)
        }

        @JvmStatic
        fun onAppRatingChanged(activity: ReadBookActivity, appRatingPage: AppRatingPage) {
            activity.showAppRatingDialog(appRatingPage)
        }

        @JvmStatic
        fun getBookInfo(self: ReadBookActivity): BookBasicInfo? {
            return self.bookBasicInfo
        }

        @JvmStatic
        fun getContentFrame(self: ReadBookActivity): FrameLayout {
            return self.footerAdContainer
        }

        @JvmStatic
        fun getRechargeIcon(self: ReadBookActivity): ImageView {
            return self.cursorRightView
        }

        @JvmStatic
        fun getCatalogIcon(self: ReadBookActivity): ImageView {
            return self.catalogIcon
        }

        @JvmStatic
        fun getBackIcon(self: ReadBookActivity): ImageView {
            return self.backIcon
        }

        @JvmStatic
        fun getBottomBar(self: ReadBookActivity): LinearLayout {
            return self.bottomBarLayout2
        }

        @JvmStatic
        fun getBottomPopView(self: ReadBookActivity): ReadBottomPopView {
            return self.bottomPopView
        }

        @JvmStatic
        fun getCurrentPageNumber(self: ReadBookActivity): Int {
            return self.getFreeChapterIndex()
        }

        @JvmStatic
        fun onAutoRefresh(activity: ReadBookActivity) {
            activity.hideReadViews()
        }

        @JvmStatic
        fun onChapterChanged(activity: ReadBookActivity, chapter: ReadPageChapterInfo) {
            activity.switchProgressDialog()

            activity.getViewModel().requestChapterUnlock(chapter.bookId, chapter.chapter.id, activity.isPayHintShowing())
        }

        @JvmStatic
        @SensorsDataInstrumented
        fun onSubscribeClick(activity: ReadBookActivity, view: View) {
            activity.getViewModel().subscribeChapter(activity.bookId, activity.chapterId)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        @JvmStatic
        fun onLoaderRefresh(activity: ReadBookActivity, source: Unit) {
            activity.pageLoader?.refresh()
        }

        @JvmStatic
        fun onBuyFinished(activity: ReadBookActivity, result: Unit) {
            activity.switchProgressDialog()
            activity.getViewModel().reloadBookInfo(activity.bookId)
        }

        @JvmStatic
        @SensorsDataInstrumented
        fun onMenuShow(activity: ReadBookActivity, view: View) {
            activity.openWriteComment()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        @JvmStatic
        fun onChapterEndPush(activity: ReadBookActivity, pushInfo: LocalChapterEndPushPage) {
            val pushBookId = pushInfo.bookId
            // A push with a null or blank book id is always rejected, so it can never match a book
            // whose bookId is still the empty default.
            if (!pushBookId.isNullOrBlank() && pushInfo.bookId == activity.bookId) {
                val chapterInfo = activity.bookInfo.getChapterByChapterIndex(pushInfo.chapterIndex)
                if (chapterInfo != null) {
                    // Identical data is skipped, so repeated pushes of the same page never trigger
                    // a redraw.
                    if (chapterInfo.chapterEndPushPage != pushInfo.data) {
                        chapterInfo.chapterEndPushPage = pushInfo.data
                        // The new data is always stored on the chapter, but only the chapter
                        // currently shown (chapterIndex3) has its end page refreshed at once.
                        if (chapterInfo.chapterIndex == activity.chapterIndex3) {
                            activity.pageLoader?.refreshChapterEnd()
                        }
                    }
                }
            }
        }

        /**
         * The watch-ad task is frozen before the reload, so the refreshed book info arrives with
         * the task state already set.
         */
        @JvmStatic
        fun onHalfPayDone(activity: ReadBookActivity, needFreeze: Boolean) {
            activity.freezeWatchAdTask(needFreeze)
            activity.switchProgressDialog()
            activity.getViewModel().reloadBookInfo(activity.bookId)
        }

        @JvmStatic
        fun onHalfChapterRecharge(activity: ReadBookActivity, source: Unit) {
            PayBizManager.startRecharge(activity, "half", activity.bookId)
        }

        @JvmStatic
        @SensorsDataInstrumented
        fun onBookDetailClick(activity: ReadBookActivity, view: View) {
            BookDetailActivity.start(activity, activity.bookId)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        @JvmStatic
        fun onCostKeysSelected(activity: ReadBookActivity, costKeys: ArrayList<String>) {
            activity.updatePayHintCostKeys(costKeys)
        }

        @JvmStatic
        fun onPointSquareClick(activity: ReadBookActivity, view: View) {
            // A null bookBasicInfo or null link falls back to an empty string rather than skipping
            // the call.
            NdActionUtil.executeAction(activity, activity.bookBasicInfo?.pointSquareLink
                ?: "", LocalNdActionExtraParams(processClose = true))
        }

        @JvmStatic
        fun onRechargeResult(activity: ReadBookActivity, result: ViewResult<*, *>) {
            activity.dismissProgressDialogs()
            if (result is ViewResult.Loading) {
                return
            } else {
                if (result is ViewResult.Success) {
                    // The reader is reinitialised only for a non-null order status whose isSuccess
                    // is true. A Success with null data or a failed order changes nothing beyond
                    // dismissing the dialogs.
                    if (result.data != null && (result.data as RechargeOrderStatusResult).isSuccess) {
                        val unlockTitle = (result.data as RechargeOrderStatusResult).unlockTitle
                        if (!unlockTitle.isNullOrBlank()) {
                            ToastUtil.showToast(CDApplication.getInstance(), unlockTitle)
                        }

                        activity.initReader()
                    }
                } else {
                    // Error results get no toast or reload here. Only the dialog dismissal above
                    // applies to them.
                    if (result !is ViewResult.Error) {
                        throw NoWhenBranchMatchedException()
                    }
                }
            }
        }

        @JvmStatic
        fun onTooSimpleRequested(activity: ReadBookActivity) {
            activity.tooSimple()
        }

        @JvmStatic
        fun onPopupTaskExposure(activity: ReadBookActivity) {
            activity.reportPopupTaskExposure()
        }

        @JvmStatic
        fun onHideChapterEndAdImage(activity: ReadBookActivity) {
            activity.hideChapterEndAdImage()
        }

        @JvmStatic
        fun onLoaderStop(activity: ReadBookActivity, source: Unit) {
            activity.pageLoader?.stop()
        }

        @JvmStatic
        fun onSpecialTaskClick(activity: ReadBookActivity, view: View) {
            // Taps are ignored while the count-down view is counting, so the special-task action
            // cannot be launched twice.
            if (activity.countDownView.isCountingDown()) {
                return
            }

            activity.isCountDownRunning = true
            activity.hideTargetedCountDown()
            // readingTimeResult is lateinit: reading it before assignment throws
            // UninitializedPropertyAccessException. A missing special task falls back to an empty
            // link.
            val link = activity.readingTimeResult.specialTask?.link ?: ""

            NdActionUtil.executeAction(activity, link, LocalNdActionExtraParams(processClose = true))
        }

        @JvmStatic
        fun onPreviewExposure(activity: ReadBookActivity, result: LocalChapterPreviewRechargeBuyNowExposure) {
            // The preview recharge offer is refetched only once its exposure limit is exceeded,
            // and other exposures are ignored.
            if (result.isOverExposure) {
                activity.getViewModel().refreshPreviewRecharge(activity.bookId)
            }
        }

        @JvmStatic
        fun onLoaderHide(activity: ReadBookActivity, source: Unit) {
            activity.pageLoader?.hide()
        }

        @JvmStatic
        fun onEndRechargeExposure(activity: ReadBookActivity, localInfo: LocalReadPageChapterEndRechargeExposure) {
            activity.updateRechargeExposure(localInfo)
        }

        @JvmStatic
        fun getBookTag(self: ReadBookActivity) : String {
            return self.bookTag
        }

        @JvmStatic
        fun getChapterIndex(self: ReadBookActivity): Int {
            return self.chapterIndex2
        }

        @JvmStatic
        fun getReadBookInfo(self: ReadBookActivity): ReadPageBookInfo {
            return self.bookInfo
        }

        @JvmStatic
        fun getReadDurations(self: ReadBookActivity): HashMap<String, Long> {
            return self.chapterReadTimes
        }

        @JvmStatic
        fun getReadBookControl(self: ReadBookActivity): ReadBookControl {
            return self.readBookControl
        }

        @JvmStatic
        fun getAnimation(self: ReadBookActivity): Animation {
            return self.getSlideDownOutAnimation()
        }
    }

    /**
     * Every lateinit view here throws UninitializedPropertyAccessException if read before it is
     * assigned, and the companion getters return them directly.
     */
    lateinit var backIcon:ImageView
    lateinit var bottomBarLayout2:LinearLayout
    lateinit var lightButton:ImageView
    lateinit var backBtn:ImageView
    lateinit var footerAdContainer:FrameLayout
    lateinit var bottomPopView:ReadBottomPopView
    lateinit var countDownView:ReadPageTargetedCountDownView
    lateinit var cursorRightView:ImageView
    lateinit var catalogIcon:ImageView
    lateinit var activityRootContainer:FrameLayout
    var isDiscountShown:Boolean = false
    var autoBuyPending:Boolean = false
    var isAdShowing:Boolean = false
    var lastTouchY:Int = 0
    var lastTouchX:Int = 0
    var pageLoader:APageLoader? = null
    var bookLoaded:Boolean = false
    var isBookReady:Boolean = false
    var isCountDownRunning:Boolean = false
    var timeAndBatteryReceiver:TimeAndBatteryInfoReceiver? = null // 电量电池的广播接收者
    var bookBasicInfo:BookBasicInfo? = null
    var chapterIndex2:Int = 0
    var chapterIndex3:Int = 0
    lateinit var progressDialog:SimpleProgressDialog

    /**
     * These start empty until the book is opened. onChapterEndPush never matches an empty bookId
     * because blank push ids are rejected first.
     */
    var bookId:String = ""
    var chapterId:String = ""
    var chapterName:String = ""
    /**
     * This is a val, so getReadDurations hands out this same map instance, and changes made
     * through it are seen here.
     */
    val chapterReadTimes:HashMap<String, Long> = HashMap()
    lateinit var handler:Handler
    var currentChapterIndex : Int = 0
    var lastPageIndex : Int = 0

    /**
     * Both are lateinit, so bookInfo lookups in onBulkBuyClick and onChapterEndPush throw if
     * called before a book is loaded.
     */
    lateinit var readBookControl:ReadBookControl
    lateinit var bookInfo:ReadPageBookInfo

    lateinit var bookTag:String
    lateinit var readingTimeResult:ReportReadingTimeResult
}

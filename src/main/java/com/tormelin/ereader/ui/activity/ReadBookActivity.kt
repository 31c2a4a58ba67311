/*
 * Hosts the book reader. It reads the book and starting position from the launching intent, binds
 * its views, and asks ReadBookViewModel for the book's page info. That info goes to a page loader
 * built by PageView.setPageSize, whose callbacks report chapter switches and page changes back.
 * From those callbacks the activity tracks the chapter id, name and per-chapter read times, loads
 * previews and end pages, and updates the footer banner and the chapter-end overlay views.
 * Purchases, recharges, bulk buys and ad tasks arrive as LiveEventBus events or ViewModel
 * LiveData, and most of them end in initReader, which on a live loader only swaps in bookInfo and
 * jumps to chapterIndex3 and chapterPageIndex. The companion object's static helpers reach the
 * activity's private state and route events into it, and onNewIntent resets that state one way for
 * the same book and another way for a different book.
 */
package com.tormelin.ereader.ui.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.tormelin.app.ereader.R
import com.tormelin.component.httpbiz.CDHttpException
import com.tormelin.component.systembar.InitialMargin
import com.tormelin.component.systembar.InitialPadding
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.widgets.dialog.SimpleProgressDialog
import com.tormelin.component.widgets.lottie.AutoLottieAnimationView
import com.tormelin.ereader.Global
import com.tormelin.ereader.ads.AdManager
import com.tormelin.ereader.ads.AdPlatform
import com.tormelin.ereader.ads.AdPlatformHelper
import com.tormelin.ereader.ads.GoogleUMPManager
import com.tormelin.ereader.ads.RewardedAdLoadListener
import com.tormelin.ereader.ads.RewardedAdShowListener
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.base.ViewResult
import com.tormelin.ereader.core.business.CDApplication
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.business.SensorsDataHelper
import com.tormelin.ereader.core.business.serverconfig.ServerConfigManager
import com.tormelin.ereader.core.imageloader.loadImage
import com.tormelin.ereader.core.util.AppUtil
import com.tormelin.ereader.core.util.DisplayUtil
import com.tormelin.ereader.core.util.SystemUtil
import com.tormelin.ereader.core.util.ToastUtil
import com.tormelin.ereader.core.widget.throttleClick
import com.tormelin.ereader.model.AppRatingPage
import com.tormelin.ereader.model.BookBasicInfo
import com.tormelin.ereader.model.BulkBuyConfirmPage
import com.tormelin.ereader.model.Chapter
import com.tormelin.ereader.model.ChapterDiscountInfo
import com.tormelin.ereader.model.ChapterPreviewAd
import com.tormelin.ereader.model.DailyCoinsBundleBCardInfo
import com.tormelin.ereader.model.FullBook
import com.tormelin.ereader.model.LocalBulkBuyAllInfo
import com.tormelin.ereader.model.LocalChapterEndPushPage
import com.tormelin.ereader.model.LocalChapterPreviewRechargeBuyNowExposure
import com.tormelin.ereader.model.LocalH5RechargeRequestItem
import com.tormelin.ereader.model.LocalNdActionExtraParams
import com.tormelin.ereader.model.LocalPurchasedChapterInfo
import com.tormelin.ereader.model.LocalReadPageChapterEndRechargeExposure
import com.tormelin.ereader.model.LocalReadPagePayHintNdAction
import com.tormelin.ereader.model.LocalRecentReadInfo
import com.tormelin.ereader.model.LocalRechargeOrderStatusResult
import com.tormelin.ereader.model.LocalRechargeResult
import com.tormelin.ereader.model.ReadIntentionData
import com.tormelin.ereader.model.ReadingPushTask
import com.tormelin.ereader.model.ReceiveTaskPointRewardExtraAd
import com.tormelin.ereader.model.RechargeOrderStatusResult
import com.tormelin.ereader.model.ReportReadingTimeResult
import com.tormelin.ereader.model.ReturnReadRechargeRecommendPage
import com.tormelin.ereader.pay.PayResultCheckDialogFragment
import com.tormelin.ereader.pay.RechargeShopActivity
import com.tormelin.ereader.push.base.PushMessage
import com.tormelin.ereader.readerengine.BookChapterManager
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.readerengine.animation.PageAnimation
import com.tormelin.ereader.readerengine.model.PopupTaskEntryInfo
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.tormelin.ereader.readerengine.model.ReadPageChapterInfo
import com.tormelin.ereader.readerengine.model.ReadPagePayRequestItem
import com.tormelin.ereader.readerengine.page.APageLoader
import com.tormelin.ereader.readerengine.page.PageView
import com.tormelin.ereader.readerengine.page.TxtChapter
import com.tormelin.ereader.readerengine.page.additionalpage.AdditionalTxtLineView
import com.tormelin.ereader.readerengine.page.additionalpage.AdditionalViewContainer
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndRechargeCoinsBundleTxtLine
import com.tormelin.ereader.readerengine.popupwindow.ReadAdjustMarginPopView
import com.tormelin.ereader.readerengine.popupwindow.ReadBottomPopView
import com.tormelin.ereader.readerengine.popupwindow.ReadLongPressPopView
import com.tormelin.ereader.readerengine.popupwindow.ReadSettingsPopView
import com.tormelin.ereader.report.base.ReportManager
import com.tormelin.ereader.repository.PayBizManager
import com.tormelin.ereader.repository.ReadBizReportManager
import com.tormelin.ereader.repository.UserRepository
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.repository.biz.ReadBookDataManager
import com.tormelin.ereader.sharedprefs.AppPreferencesHelper
import com.tormelin.ereader.ui.dialog.BuyFullBookDialog
import com.tormelin.ereader.ui.dialog.TypefaceSelectDialog
import com.tormelin.ereader.ui.fragment.AppRatingDialogFragment
import com.tormelin.ereader.ui.fragment.BindEmailDialogFragment
import com.tormelin.ereader.ui.fragment.BulkBuyDialogFragment
import com.tormelin.ereader.ui.fragment.CommentPrivacyDialogFragment
import com.tormelin.ereader.ui.fragment.DailyCoinsBundleGiftDialogFragment
import com.tormelin.ereader.ui.fragment.FixedPriceDialogFragment
import com.tormelin.ereader.ui.fragment.ReadPageCoolingFinishedFragment
import com.tormelin.ereader.ui.fragment.ReadPagePopupTaskDialogFragment
import com.tormelin.ereader.ui.fragment.ReadPageRechargeDialogFragment
import com.tormelin.ereader.ui.fragment.ReceiveReadTaskRewardToastFragment
import com.tormelin.ereader.ui.fragment.ReceiveReadTaskRewardWatchAdFragment
import com.tormelin.ereader.ui.fragment.ReportReadingTimeGetPointFragment
import com.tormelin.ereader.ui.fragment.ReturnReadRechargeRecommendCoinItemFragment
import com.tormelin.ereader.ui.fragment.ReturnReadRechargeRecommendCoinsBundleFragment
import com.tormelin.ereader.ui.fragment.ReturnReadRechargeRecommendSVIPFragment
import com.tormelin.ereader.ui.fragment.ReturnReadRechargeRecommendVIPFragment
import com.tormelin.ereader.ui.fragment.ReturnReadRecommendFragment
import com.tormelin.ereader.ui.widget.ReadPageTargetedCountDownView
import com.tormelin.ereader.util.AppBizUtils
import com.tormelin.ereader.util.NdActionUtil
import com.tormelin.ereader.util.SpannableStrUtil
import com.tormelin.ereader.util.WatchAdTaskCoolingManager
import com.tormelin.ereader.util.WatchAdTaskFreezeManager
import com.tormelin.ereader.viewmodel.ReadBookViewModel
import com.tormelin.ereader.viewmodel.PAY_DIALOG_FROM_READ_PAGE_BULK
import com.tormelin.ereader.model.RemoteBulkBuyAllInfo
import com.tormelin.ereader.model.UnlockDialogParams
import com.tormelin.ereader.model.RechargeStats
import com.tormelin.ereader.model.RechargeFrom
import com.tormelin.component.systembar.startImmersiveMode
import org.json.JSONObject
import com.tormelin.ereader.web.WebViewActivity
import com.tormelin.ereader.widget.CommonDialog
import com.tormelin.ereader.widget.CommonTipDialog
import com.tormelin.ereader.widget.ContentCloseDialog
import java.util.ArrayList
import java.util.HashMap
import kotlin.NoWhenBranchMatchedException
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Implements touch handling for the selection cursors, click handling for the bottom task bar, and
 * the callbacks of the bulk-buy and fixed-price dialog fragments, which go straight to the
 * ViewModel's purchase methods below.
 */
class ReadBookActivity : BaseBizActivity(), View.OnTouchListener,
    View.OnClickListener,
    BulkBuyDialogFragment.OnBulkBuyDialogFragmentListener,
    FixedPriceDialogFragment.FixedPriceDialogFragmentListener {

    /**
     * Static helpers that take the activity as an argument and read its private fields or forward
     * to its private methods; instance code calls them too, for example setupViews wires its
     * buttons through onCloseClick and onBulkBuyClick.
     */
    companion object {
        @JvmStatic
        fun showReadTaskReward(
            activity: ReadBookActivity,
            ad: ReceiveTaskPointRewardExtraAd
        ) {
            // An ad with an extra rewarded offer gets the watch-ad fragment and any other gets the
            // toast fragment; unlike the instance method onReceiveTaskPointReward, this one shows
            // the toast fragment even while a popup task dialog is open.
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
        fun getBookLoaded(activity: ReadBookActivity) : Boolean {
            // bookLoaded turns true on the first switch to a preview chapter, so loadBookInfo runs
            // once per book from there; resetReadingState sets it back to false.
            return activity.bookLoaded
        }

        @JvmStatic
        fun getHandler(activity: ReadBookActivity) : Handler {
            // The main-looper handler that scheduleScreenTimeout posts to; the settings click in
            // the bottom menu also posts through it.
            return activity.handler
        }

        @JvmStatic
        fun getChapterName(activity: ReadBookActivity) : String {
            // chapterName stays empty until the loader's first chapter switch fills it, and
            // onNewIntent clears it again.
            return activity.chapterName
        }

        @JvmStatic
        fun getStartChapterIndex(activity: ReadBookActivity) : Int {
            // chapterIndex3 is the chapter the intent asked for, clamped to 0 or more; page turns
            // never change it, so the read-time entries and end-page loads in onChapterSwitched
            // measure against it.
            return activity.chapterIndex3
        }

        @JvmStatic
        fun getChapterId(activity: ReadBookActivity) : String {
            // Filled by onChapterSwitched from the chapter list; callers that read it before then,
            // or right after onNewIntent, get an empty string.
            return activity.chapterId
        }

        @JvmStatic
        fun getBookId(activity: ReadBookActivity) : String {
            return activity.bookId
        }

        @JvmStatic
        fun updatePageIndex(activity: ReadBookActivity, pageIndex: Int?) {
            // With no loader yet the index is dropped; a null index is passed to the loader as it
            // is.
            activity.pageLoader?.setPageIndex(pageIndex)
        }

        @JvmStatic
        @SensorsDataInstrumented
        fun onCloseClick(activity: ReadBookActivity, view: View) {
            // Back handling runs first; the click is tracked afterwards, even when
            // handleBackPressed has already finished the activity.
            activity.handleBackPressed()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        @JvmStatic
        fun onPurchaseInfoChanged(activity: ReadBookActivity, info: LocalPurchasedChapterInfo?) {
            if (info != null) {
                // Null info shows nothing; for unlock types other than 0 and 1 the tip text is
                // empty and showChapterExpiredTip shows no dialog either.
                activity.showChapterExpiredTip(info)
            }
        }

        @JvmStatic
        fun onChapterReady(activity: ReadBookActivity) {
            // Runs from the loader's onChapterReady callback, so the previous chapter's extra
            // views are cleared before the new chapter draws.
            activity.clearAdditionalViews()
        }

        @JvmStatic
        fun onPageReady(activity: ReadBookActivity) {
            // Runs on every page change and on load complete, rebuilding the overlay views from
            // the page that now shows.
            activity.updateChapterEndViews()
        }

        @JvmStatic
        fun setBatteryReceiver(self: ReadBookActivity, info: TimeAndBatteryInfoReceiver?) {
            self.timeAndBatteryReceiver = info
        }

        @JvmStatic
        fun onUnlockCurrentChapterByCoupon(activity: ReadBookActivity, chapter: ReadPageChapterInfo) {
            activity.showLoadingDialog()

            // The loading dialog stays up until a result handler calls dismissProgressDialogs; the
            // request carries whether the current page shows a pay hint.
            activity.getViewModel().requestChapterBuyInfo(chapter.bookId, chapter.chapter.id, activity.isPayHintShowing())
        }

        @JvmStatic
        @SensorsDataInstrumented
        fun onBulkBuyClick(activity: ReadBookActivity, view: View) {
            // The chapter is looked up by chapterIndex3, the chapter the reader opened at, not by
            // the page on screen.
            val chapterInfo = activity.bookInfo.getChapterByChapterIndex(activity.chapterIndex3)
            // A chapter that is only shown as a preview is bought from the "half" entry
            val source = if (chapterInfo?.previewPage != null) "half" else ""

            BulkBuyDialogFragment.newInstance(activity.bookId, activity.chapterId, true, source)
                .show(activity.supportFragmentManager, "bulkBuyDialogFragmentTag")
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        @JvmStatic
        fun onBuyResult(activity: ReadBookActivity, result: ViewResult<*>) {
            // Observed on rechargeStatusData. Dialogs are dismissed before the Loading check, so
            // even a Loading value closes them.
            activity.dismissProgressDialogs()
            if (result is ViewResult.Loading) {
                return
            } else {
                if (result is ViewResult.Success) {
                    // A success with null data still reaches initReader below, but shows no toast.
                    if (result.data != null) {
                        val message = result.message
                        if (message != null && message.length != 0) {
                            ToastUtil.showToast(activity, message)
                        } else {
                            ToastUtil.showToast(activity, R.string.buy_success)
                        }
                    }

                    // On a live loader this only swaps in bookInfo and jumps back to chapterIndex3
                    // and chapterPageIndex.
                    activity.initReader()
                } else {
                    if (result !is ViewResult.Error) {
                        // ViewResult is handled here as Loading, Success or Error; any other
                        // subtype ends in this exception.
                        throw NoWhenBranchMatchedException()
                    }

                    // A failed buy still reloads the book info before the error text, if any, is
                    // toasted; a blank message shows no toast.
                    activity.getViewModel().loadBookInfo(activity.bookId)
                    val throwable = result.error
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
        fun onNewbieUnlockCurrentChapter(activity: ReadBookActivity, chapter: ReadPageChapterInfo) {
            activity.showLoadingDialog()
            // Unlike the coupon and normal unlock paths, this request carries no pay-hint flag.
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
        fun getBottomPopView(self: ReadBookActivity): ReadBottomPopView {
            return self.bottomPopView
        }

        @JvmStatic
        fun onUnlockCurrentChapter(activity: ReadBookActivity, chapter: ReadPageChapterInfo) {
            activity.showLoadingDialog()

            activity.getViewModel().requestChapterUnlock(chapter.bookId, chapter.chapter.id, activity.isPayHintShowing())
        }

        @JvmStatic
        @SensorsDataInstrumented
        fun onSubscribeClick(activity: ReadBookActivity, view: View) {
            // No loading dialog accompanies this request, and it uses chapterId as it stands at
            // the moment of the click.
            activity.getViewModel().subscribeChapter(activity.bookId, activity.chapterId)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        @JvmStatic
        fun onLoaderRefresh(activity: ReadBookActivity, source: Unit) {
            // Used by refreshLoaderData and by the continue-read event; a missing loader ignores
            // it.
            activity.pageLoader?.refresh()
        }

        @JvmStatic
        fun onBuyFinished(activity: ReadBookActivity, result: Unit) {
            // Shows the loading dialog before reloading book info for the current book.
            activity.showLoadingDialog()
            activity.getViewModel().loadBookInfo(activity.bookId)
        }

        @JvmStatic
        @SensorsDataInstrumented
        fun onWriteCommentClick(activity: ReadBookActivity, view: View) {
            activity.openWriteComment()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        @JvmStatic
        fun onChapterEndPush(activity: ReadBookActivity, pushInfo: LocalChapterEndPushPage) {
            val pushBookId = pushInfo.bookId
            // Pushes for another book, or with no book id, are ignored.
            if (!pushBookId.isNullOrBlank() && pushInfo.bookId == activity.bookId) {
                val chapterInfo = activity.bookInfo.getChapterByChapterIndex(pushInfo.chapterIndex)
                if (chapterInfo != null) {
                    // Only a changed value is stored, and only a change on chapterIndex3 redraws
                    // the chapter end; a push for chapter 6 while chapterIndex3 is 5 is stored but
                    // redraws nothing now.
                    if (chapterInfo.chapterEndPushPage != pushInfo.data) {
                        chapterInfo.chapterEndPushPage = pushInfo.data
                        if (chapterInfo.chapterIndex == activity.chapterIndex3) {
                            activity.pageLoader?.refreshChapterEnd()
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun onHalfPayDone(activity: ReadBookActivity, needFreeze: Boolean) {
            // Runs on the watchRewardAdReportSuccess event; false leaves the freeze as it is, and
            // the book info is then reloaded behind the loading dialog.
            activity.freezeWatchAdTask(needFreeze)
            activity.showLoadingDialog()
            activity.getViewModel().loadBookInfo(activity.bookId)
        }

        @JvmStatic
        fun onHalfChapterRecharge(activity: ReadBookActivity, source: Unit) {
            // Opens the recharge shop with the "half" source and the current book id.
            PayBizManager.openRechargeShop(activity, "half", activity.bookId)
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
            NdActionUtil.openAction(activity, activity.bookBasicInfo?.pointSquareLink
                ?: "", LocalNdActionExtraParams(processClose = true))
        }

        @JvmStatic
        fun onRechargeResult(activity: ReadBookActivity, result: ViewResult<*>) {
            // Observed on rechargeResultData. Only a Success whose data, cast to
            // RechargeOrderStatusResult, reports isSuccess re-initialises the reader; a failed
            // order and an Error only close the dialogs.
            activity.dismissProgressDialogs()
            if (result is ViewResult.Loading) {
                return
            } else {
                if (result is ViewResult.Success) {
                    if (result.data != null && (result.data as RechargeOrderStatusResult).isSuccess) {
                        val unlockTitle = (result.data as RechargeOrderStatusResult).unlockTitle
                        if (!unlockTitle.isNullOrBlank()) {
                            // The unlock title is toasted through the application context, and a
                            // blank title is skipped.
                            ToastUtil.showToast(CDApplication.getInstance(), unlockTitle)
                        }

                        activity.initReader()
                    }
                } else {
                    if (result !is ViewResult.Error) {
                        throw NoWhenBranchMatchedException()
                    }
                }
            }
        }

        @JvmStatic
        fun onExitReaderRequested(activity: ReadBookActivity) {
            activity.exitReader()
        }

        @JvmStatic
        fun onPopupTaskExposure(activity: ReadBookActivity) {
            activity.reportPopupTaskExposure()
        }

        @JvmStatic
        fun onHideReadBottomTaskOnChapterEnd(activity: ReadBookActivity) {
            activity.hideReadBottomTaskOnChapterEnd()
        }

        @JvmStatic
        fun onLoaderStop(activity: ReadBookActivity, source: Unit) {
            activity.pageLoader?.stop()
        }

        @JvmStatic
        fun onSpecialTaskClick(activity: ReadBookActivity, view: View) {
            // A click while the countdown is still running is ignored.
            if (activity.countDownView.isCountingDown()) {
                return
            }

            // isCountDownRunning keeps updateTargetedCountDown from showing the countdown again;
            // only opening a different book through onNewIntent clears it.
            activity.isCountDownRunning = true
            activity.hideTargetedCountDown()
            // A missing special task falls back to an empty link.
            val link = activity.readingTimeResult.specialTask?.link ?: ""

            NdActionUtil.openAction(activity, link, LocalNdActionExtraParams(processClose = true))
        }

        @JvmStatic
        fun onPreviewExposure(activity: ReadBookActivity, result: LocalChapterPreviewRechargeBuyNowExposure) {
            // Only an over-exposed entry makes the ViewModel refresh the preview recharge offer;
            // other exposures are dropped.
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
        fun getReadBookInfo(self: ReadBookActivity): ReadPageBookInfo {
            return self.bookInfo
        }

        @JvmStatic
        fun getReadDurations(self: ReadBookActivity): HashMap<String, Long> {
            // Returns the live map itself, so the loader callbacks in initReader write into
            // chapterReadTimes directly.
            return self.chapterReadTimes
        }

        @JvmStatic
        fun getReadBookControl(self: ReadBookActivity): ReadBookControl {
            return self.readBookControl
        }
        /**
         * Read once from the application's resources when the companion is first used;
         * updateBottomTaskView and updateFooterAd use it as the task bar's bottom margin above the
         * footer banner.
         */
        @JvmField
        val footerAdHeight =
            CDApplication.getInstance().resources.getDimensionPixelSize(R.dimen.read_book_footer_ad_height)
        fun createStartIntent(
            ctx: Context?,
            input: ReadIntentionData?,
            from: String = "",
            fromExtParam: String = "",
            isChangeBook: Boolean = false,
            appLangIdChanged: Boolean = false,
            sendId: String = "",
            taskId: String = "0",
            fromBookstore: Boolean = false,
        ): Intent? {
            // A null context or a null input yields no intent.
            if (ctx == null || input == null) {
                return null
            }
            try {
                // A null or empty book id also yields null, and any exception while building is
                // printed and turns into null.
                if (!input.bookId.isNullOrEmpty()) {
                    val intent = Intent(ctx, ReadBookActivity::class.java).apply {
                        // REORDER_TO_FRONT brings a reader already running in the task to the
                        // front instead of stacking a new one; that instance then receives these
                        // extras through onNewIntent.
                        flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        putExtra(BOOK_ID, input.bookId)
                        putExtra(BOOK_NAME, input.bookName)
                        putExtra(CHAPTER_INDEX, input.chapterIndex)
                        putExtra(CHAPTER_PAGE_INDEX, input.chapterPageIndex)
                        putExtra(FROM, from)
                        putExtra(FROM_EXT_PARAM, fromExtParam)
                        putExtra(IS_CHANGE_BOOK, isChangeBook)
                        putExtra(APP_LANG_ID_CHANGED, appLangIdChanged)
                        putExtra(SEND_ID, sendId)
                        // taskId is stored under the "targetedCountDownDuration" key, which
                        // doOnCreated and onNewIntent read back into bookTag; the default "0"
                        // matches bookTag's own default.
                        putExtra(TARGETED_COUNTDOWN_DURATION, taskId)
                        // Read back as finishOnReturn, which is handed to the actions the reader
                        // opens and makes exitReader finish instead of showing the return-read
                        // recommendation.
                        putExtra(REQ_EVENT_PARAM_FROM_BOOKSTORE, fromBookstore)
                    }
                    return intent
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        fun startReadBook(
            ctx: Context?,
            input: ReadIntentionData?,
            from: String = "",
            fromExtParam: String = "",
            isChangeBook: Boolean = false,
            appLangIdChanged: Boolean = false,
            sendId: String = "",
            taskId: String = "0",
            fromBookstore: Boolean = false,
            // The bookstore's recent-read card passes it; nothing in the reader reads it.
            fromRecentRead: Boolean = false,
        ) {
            // Builds the intent with the same defaults; startActivity runs only when both the
            // intent and the context are present.
            val intent = createStartIntent(
                ctx,
                input,
                from,
                fromExtParam,
                isChangeBook,
                appLangIdChanged,
                sendId,
                taskId,
                fromBookstore
            )
            if (intent != null && ctx != null) {
                ctx.startActivity(intent)
            }
        }

        const val APPEND_READLEVELID_REPORT = "0001"
        const val APPEND_READ_DURATION_REPORT = "0002"
        const val UPDATE_READLEVELID_REPORT = "0003"
        const val CreateOrderExt = "CreateOrderExt"
        /**
         * doOnCreated and onNewIntent read these extras by literal strings equal to these values,
         * so a renamed key has to change there too.
         */
        private const val BOOK_ID = "bookId"
        private const val BOOK_NAME = "bookName"
        private const val CHAPTER_INDEX = "chapterIndex"
        private const val CHAPTER_PAGE_INDEX = "chapterPageIndex"
        private const val FROM = "from"
        private const val FROM_EXT_PARAM = "fromExtParam"
        private const val SEND_ID = "sendId"
        private const val IS_CHANGE_BOOK = "isChangeBook"
        private const val APP_LANG_ID_CHANGED = "appLangIdChanged"
        private const val TARGETED_COUNTDOWN_DURATION = "targetedCountDownDuration"
        private const val REQ_EVENT_PARAM_FROM_BOOKSTORE = "fromBookstore"
        private const val BOOK_DETAIL_TIPS = "book_detail_tips"
        private const val READ_MENU = "read_menu"
        /**
         * Event names the time and battery receiver posts to; observeLiveEvents subscribes with
         * the same literal strings.
         */
        private const val READ_PAGE_TIME_CHANGE = "timeChanged"
        private const val READ_PAGE_BATTERY_CHANG = "batteryChanged"

    }

    /**
     * Set when the cooling-finished dialog is shown and cleared by that dialog's listener, so only
     * one such dialog is up at a time.
     */
    private var coolingFinishedShown = false

    /**
     * Cleared by setupFooterAdView and by the consent-change event, and set by updateFooterAd when
     * the banner is shown.
     */
    private var footerAdPending = false

    private lateinit var readBottomTaskDescView: TextView

    private lateinit var readBottomTaskNameView: TextView

    private lateinit var readBottomTaskIconView: ImageView

    private lateinit var readBottomTaskJoinBtn: TextView

    private lateinit var readBottomTaskCloseBtn: ImageView

    /**
     * The reading task bar; its bottom margin is raised to footerAdHeight while the footer banner
     * can show and set to 0 otherwise.
     */
    private lateinit var readBottomTaskGroupView: ConstraintLayout

    private lateinit var bulkBuyIconView: ImageView

    private lateinit var bulkBuyDiscountView: TextView

    private lateinit var bulkBuyBtn: LinearLayout

    private lateinit var refreshCacheBtn: ImageView

    private lateinit var writeCommentBtn: ImageView

    private lateinit var bookDetailBtn: ImageView

    private lateinit var backBtn: ImageView

    /**
     * Positioned once, on the first top-menu animation, by a right margin derived from bulkBuyBtn
     * and bulkBuyIconView.
     */
    private lateinit var bulkBuyPopupTipView: TextView

    private lateinit var topToolBar: FrameLayout

    /**
     * A Lottie view; updatePointSquareAnimation picks its day or night assets, and onDestroy
     * cancels its animation.
     */
    private lateinit var pointSquareView: AutoLottieAnimationView

    /**
     * Holds the single banner view built by setupFooterAdView; it is emptied before each new
     * banner is added.
     */
    private lateinit var footerAdContainer: FrameLayout

    /**
     * Only its background changes, between the day and night icons, in updateThemeViews.
     */
    private lateinit var footerAdDefaultView: View

    //弹窗
    private lateinit var adjustMarginPopView: ReadAdjustMarginPopView

    private lateinit var settingsPopView: ReadSettingsPopView

    /**
     * The bottom menu panel; its read progress bar spans the current chapter's pages.
     */
    private lateinit var bottomPopView: ReadBottomPopView

    private lateinit var topPopView: FrameLayout

    /**
     * The mask behind the menus; its click handler exists only between the end of a show animation
     * and the start of a hide animation.
     */
    private lateinit var popBgView: View

    /**
     * Shown by setupFooterAdView only when the current page has no pay hint line; while it or the
     * task bar is visible, the layout listener in doOnCreated reserves the covered height on the
     * page.
     */
    private lateinit var footerAdGroupView: FrameLayout

    private lateinit var countDownView: ReadPageTargetedCountDownView

    /**
     * Holds the chapter-end and pay-hint views taken from the current page; updateChapterEndViews
     * fills or empties it.
     */
    private lateinit var additionalViewContainer: AdditionalViewContainer

    private lateinit var pageView: PageView

    private lateinit var longPressPopView: ReadLongPressPopView

    private lateinit var cursorRightView: ImageView

    private lateinit var cursorLeftView: ImageView

    /**
     * Carries the reading background and takes the navigation bar inset as its bottom padding.
     */
    private lateinit var activityRootContainer: FrameLayout

    /**
     * The window's content view; the change-book toast is added to it, and setKeepScreenOn toggles
     * its keepScreenOn flag.
     */
    private lateinit var containerView: FrameLayout

    /**
     * Set for non-native pay codes that carry custom data; resumePendingH5Recharge consumes and
     * clears it in onResume.
     */
    private var h5RechargeRequest: LocalH5RechargeRequestItem? = null

    /**
     * Kept while a bulk-buy link is open, so a recharge reporting target 102 can finish the bulk
     * buy; clearBulkBuyInfo drops it after a recharge succeeds or fails.
     */
    private var bulkBuyAllInfo: LocalBulkBuyAllInfo? = null

    /**
     * The same role for batch status 3, paired with target 103 in dispatchRechargeResult.
     */
    private var chapterDiscountInfo: ChapterDiscountInfo? = null

    /**
     * Makes the popup tip's margin computation run on the first top-menu animation only.
     */
    private var isDiscountShown = false

    /**
     * The last task the ViewModel marked to show; the task bar's close button sets it back to
     * null.
     */
    private var readingPushTask: ReadingPushTask? = null

    /**
     * While true, a switch to the start chapter neither calls updateChapter nor sets isBookReady.
     */
    private var autoBuyPending = false

    /**
     * Created on first use by showBuyFullBookDialog and reused afterwards; a new intent dismisses
     * it.
     */
    private var buyFullBookDialog: BuyFullBookDialog? = null

    /**
     * Set to getFreeChapterIndex() each time a chapter's page count is ready and 0 before that;
     * handleBackPressed, saveReadRecord, exitReader and onChapterRefreshRequested read it.
     */
    private var chapterIndex: Int = 0

    /**
     * Reset to false when handleBuyResult2 receives a success.
     */
    private var buyInProgress = false

    /**
     * True while the menu is open or a rewarded ad is on screen; in immersive mode
     * updateSystemBarStyle shows the status bar only while it holds.
     */
    private var isAdShowing = false

    /**
     * Raw screen coordinates of the last cursor event; a dragged cursor moves by the difference
     * from them.
     */
    private var lastTouchY: Int = 0

    private var lastTouchX: Int = 0

    /**
     * Built once by initReader and reused for later books; null until the first page info arrives,
     * and again after onDestroy.
     */
    private var pageLoader: APageLoader? = null

    /**
     * Copied into every new bookInfo by updateBookInfo, so a manual close of the buy-now offer
     * survives reloads of the same book; resetReadingState clears it.
     */
    private var closeRechargeBuyNow: Boolean = false

    private var bookLoaded: Boolean = false

    /**
     * Controls the preview-shop request in onChapterSwitched; set when updateChapter runs, cleared
     * on free chapters and when another book arrives through onNewIntent.
     */
    private var isBookReady: Boolean = false

    private lateinit var contentContainer: FrameLayout

    /**
     * Cancelled in onDestroy.
     */
    private var loadJob: Job? = null

    /**
     * True between onResume and onPause; the countdown and the bookshelf-triggered status refresh
     * only act while it holds.
     */
    private var isPageVisible = false

    /**
     * Makes the read event for a book report once, on its first page info; cleared when
     * onNewIntent opens another book.
     */
    private var isChapterLoaded: Boolean = false

    private var isCountDownRunning = false

    private var adView: View? = null

    /**
     * Set on the first first-page the loader reports after a book opens and cleared by
     * resetReadingState; exitReader uses it to finish from a preview chapter at once.
     */
    private var isAdPreloaded: Boolean = false

    /**
     * Set when the rating page exists but is not to be shown yet; any rating dialog shown clears
     * it.
     */
    private var appRatingPending = false

    /**
     * True when the intent's from is "push"; back then exits through exitReader without offering
     * to add the book to the shelf.
     */
    private var fromPush: Boolean = false

    // 当前书籍信息
    private var finishOnReturn = false

    /**
     * Starts equal to chapterIndex3 for each new book and only grows while the loader is still
     * loading; it is the chapter passed to loadBookChapter and to the chapter price and
     * end-recharge requests.
     */
    private var chapterIndex2: Int = 0

    /**
     * The page within the chapter, clamped to 0 or more from the intent in doOnCreated and then
     * updated on every page change.
     */
    private var chapterPageIndex: Int = 0

    /**
     * The chapter from the intent, clamped to 0 or more; the neighbour chapters in
     * updateWatchAdTaskPercent and handleAutoBulkBuyResult are taken relative to it.
     */
    private var chapterIndex3: Int = 0

    private lateinit var loadingDialog: SimpleProgressDialog

    /**
     * When true, doOnCreated posts appLangIdChangedFromReadBook once.
     */
    private var appLangIdChanged: Boolean = false

    private var bookId = ""

    private var bookName = ""

    private var chapterId = ""

    private var chapterName = ""

    /**
     * Created through ViewModelProvider on first access, so one ViewModel serves the whole
     * activity and survives configuration changes.
     */
    private val viewModel: ReadBookViewModel by lazy {
        ViewModelProvider(this)[ReadBookViewModel::class.java]
    }

    //禁用保持屏幕常亮
    private val screenTimeoutRunnable = Runnable {
        disableKeepScreenOn()
    }

    /**
     * Chapter and page saved by showMenu; -1 means no loader was present, and
     * onBackToPreviousPageClick then does nothing.
     */
    private var currentChapterIndex = -1

    private var lastPageIndex: Int = -1

    /**
     * Each animation is loaded once, so the listeners attached in setupViews stay on the same
     * objects that showMenu and hideOverlayViews start; calling the getLoad functions directly
     * would load a new copy without listeners every time.
     */
    private val popTopInAnimationLazy = lazy { getLoadPopTopInAnimation() }

    private val popTopOutAnimationLazy = lazy { getLoadPopTopOutAnimation() }

    private val popBottomInAnimationLazy = lazy { getLoadPopBottomInAnimation() }

    private val popBottomOutAnimationLazy = lazy { getLoadPopBottomOutAnimation() }

    /**
     * -1 until doOnCreated reads it from R.array.screen_time_out_value at
     * readBookControl.screenTimeOutIndex; a negative value keeps the screen on with no timer.
     */
    private var screenTimeoutSeconds = -1

    /**
     * Starts empty; updateBookInfo releases the old object before replacing it, and the loader
     * receives the current one in initReader.
     */
    private var bookInfo: ReadPageBookInfo = ReadPageBookInfo()

    /**
     * The intent's from extra; it is also passed as errorMsg when a pay-hint action opens.
     */
    private var from: String = ""

    /**
     * Posted 10 seconds after creation; onDestroy removes it if the reader closes earlier.
     */
    private val firstInstallFlagRunnable = Runnable {
        initFirstInstallFlag()
    }

    /**
     * Posted 150 seconds after creation and removed in onDestroy the same way.
     */
    private val firstInstallBonusFlagRunnable = Runnable {
        initFirstInstallBonusFlag()
    }

    /**
     * Comes from the targetedCountDownDuration extra, "0" when absent, and is sent with every
     * reading-time report.
     */
    private var bookTag: String = "0"

    /**
     * Replaced on each reading-time report; the special task, the get-point task and the
     * return-read recommendation are read from it.
     */
    private var readingTimeResult = ReportReadingTimeResult()

    /**
     * Set from the book info's invite link when that is non-blank; exitReader opens it on exit
     * instead of the close-link path, and onDestroy clears it.
     */
    private var actionUrl: String = ""

    /** 执行 ndaction 路由 */
    private fun sendNdAction(path: String) =
        NdActionUtil.openAction(
            this,
            path,
            LocalNdActionExtraParams(finishOnReturn = finishOnReturn, isFromReader = true)
        )

    /** 应用书籍基础信息到视图与状态 */
    private fun applyBookInfo(info: BookBasicInfo?) {
        // Fed by bookInfoData; the stored value supplies the names, cover, close link and point
        // square flags used elsewhere.
        bookBasicInfo = info
        // Null is still stored in bookBasicInfo, and the discount prompt is hidden.
        if (info == null) {
            bulkBuyDiscountView.visibility = View.GONE
            return
        }
        val inviteFriendsCodeLink = info.inviteFriendsCodeLink
        // A blank invite link keeps the previous actionUrl rather than clearing it.
        if (!inviteFriendsCodeLink.isNullOrBlank()) {
            actionUrl = inviteFriendsCodeLink
        }
        // Info for a different book id updates only bookBasicInfo and actionUrl; the name and the
        // discount label stay as they are.
        if (info.bookId == bookId) {
            bookName = info.bookName
            bookInfo.name = bookName
            // A non-blank prompt shows the discount label with that text; otherwise the label is
            // hidden.
            if (!info.prompt.isNullOrBlank()) {
                bulkBuyDiscountView.visibility = View.VISIBLE
                bulkBuyDiscountView.text = info.prompt
                return
            }
            bulkBuyDiscountView.visibility = View.GONE
        }
    }

    /** 把章节列表提交给 ViewModel */
    private fun submitBookList(bookList: ArrayList<*>?) {
        if (!bookList.isNullOrEmpty()) {
            // Fed by readPagePayHintActivityZoneExposureData events; null and empty lists never
            // reach the ViewModel.
            viewModel.sendBookList(bookId, bookList)
        }
    }

    private fun handlePageInfoResult(result: ViewResult<ReadPageBookInfo>) {
        // Observed on pageInfoData; dialogs close for every result, Loading included.
        dismissProgressDialogs()
        when (result) {
            is ViewResult.Success -> {
                result.data?.let { pageInfo ->
                    // 结果不属于当前书籍时直接释放
                    if (pageInfo.id != bookId) {
                        pageInfo.release()
                        return
                    }
                    // updateBookInfo has to come before initReader, which hands bookInfo to the
                    // loader.
                    updateBookInfo(pageInfo)
                    if (!isChapterLoaded) {
                        // The first page info of each book sends one read event with an empty
                        // parameter map.
                        ReadBizReportManager.reportReadEvent(bookId, 0, hashMapOf(), bookTag, true)
                        isChapterLoaded = true
                    }
                    // The first call builds the loader; later calls reposition the existing one.
                    initReader()
                    // The cooling rule and the footer banner follow the new info's settings.
                    WatchAdTaskCoolingManager.applyCoolingRule(bookInfo.watchAdTaskCoolingRule)
                    setupFooterAdView()
                    bottomPopView.setReadPageBookInfo(bookInfo)
                }
            }

            is ViewResult.Error -> {
            }

            is ViewResult.Loading -> {}
        }

    }

    /** 把目录数据提交给 ViewModel */
    private fun submitChapterList(chapterList: ArrayList<*>?) {
        if (!chapterList.isNullOrEmpty()) {
            // Fed by readPagePayHintRechargeCoinItemExpose events; null or empty lists are
            // dropped.
            viewModel.updateChapterList(chapterList)
        }
    }

    private fun handleBuyResult(result: ViewResult<String>) {
        // Observed on buyData. Unlike the other buy handlers, every result, Loading and Error
        // included, ends in initReader.
        dismissProgressDialogs()
        when (result) {
            is ViewResult.Success -> {
                // A null or empty message falls back to the buy_success string.
                result.data?.takeIf { it.isNotEmpty() }?.let {
                    ToastUtil.showToast(this@ReadBookActivity, it)
                } ?: ToastUtil.showToast(this, R.string.buy_success)
            }

            is ViewResult.Error -> {
                // An error without a message shows nothing.
                result.error?.message?.takeIf { it.isNotEmpty() }?.let {
                    ToastUtil.showToast(this@ReadBookActivity, it)
                }
            }

            is ViewResult.Loading -> {

            }
        }
        initReader()
    }

    /** 上报章节预览曝光，书籍或章节 id 为空时不上报 */
    private fun reportChapterPreviewExposure(exposure: LocalChapterPreviewRechargeBuyNowExposure) {
        val bid = exposure.bookId
        if (bid.isNullOrEmpty()) return
        val cid = exposure.chapterId
        if (cid.isNullOrBlank()) return
        viewModel.reportPreviewExposure(exposure.bookId, exposure.chapterId)
    }

    private fun handleRechargeResult(result: ViewResult<Boolean>) {
        // Observed on rechargeData; only Success re-initialises the reader.
        dismissProgressDialogs()
        when (result) {
            is ViewResult.Success -> {
                initReader()
            }

            is ViewResult.Error -> {
            }

            is ViewResult.Loading -> {
            }
        }
    }

    private fun handleRechargeBuyNowClosed(unit: Unit) {
        // The activity flag is copied into later bookInfo objects by updateBookInfo, while the
        // manual flag marks the current one before initReader redraws it.
        this.closeRechargeBuyNow = true
        bookInfo.closeRechargeBuyNowInfoManual = true
        initReader()
    }

    private lateinit var readBottomMenuLayout: LinearLayout

    private fun handleBuyResult2(r: ViewResult<*>) {
        // Observed on buy2Data; Loading returns before the dialogs are dismissed, so they stay up.
        when (r) {
            is ViewResult.Loading -> return
            is ViewResult.Success -> {
                dismissProgressDialogs()
                // A success also closes the full-book dialog; initReader runs only when the data
                // is non-null.
                buyInProgress = false
                buyFullBookDialog?.dismiss()
                if (r.data != null) {
                    if (r.message.isNullOrEmpty()) {
                        ToastUtil.showToast(this, R.string.buy_success)
                    } else {
                        ToastUtil.showToast(this, r.message)
                    }

                    initReader()
                }
            }
            is ViewResult.Error -> {
                dismissProgressDialogs()
                r.error?.let { ex ->
                    if (!ex.message.isNullOrBlank())
                        ToastUtil.showToast(this, ex.message)

                    if (ex is CDHttpException && ex.errorCode == 10011) {
                        // 错误码10011时打开充值
                        PayBizManager.openRechargeShop(this)
                    }
                }
            }
        }
    }

    /**
     * 清除根容器背景
     */
    private fun clearBackground() {
        try {
            activityRootContainer?.setBackgroundDrawable(null)
        } catch (e: Throwable) {

        }
    }

    private fun onChapterEndExposure(exposure: LocalReadPageChapterEndRechargeExposure) {
        // Fed by readPageChapterEndRechargeExpose events.
        viewModel.reportChapterEndExposure(exposure)
    }

    private fun handleBulkBuyConfirm(r: ViewResult<BulkBuyConfirmPage?>) {
        // Observed on bulkBuyData; a success without a message shows no confirmation.
        when (r) {
            is ViewResult.Loading -> return
            is ViewResult.Success -> {
                dismissProgressDialogs()
                if (r.data != null && !r.data.content.message.isNullOrBlank()) {
                    CommonDialog(this).apply {
                        // On confirm the bulk buy goes through with the session and payout id
                        // saved in bulkBuyAllInfo, null when nothing was saved; the dialog closes
                        // on either choice.
                        setOnConfirmListener { confirmed ->
                            if (confirmed) viewModel.bulkBuyConfirm(
                                bookId = bookId,
                                bulkSession = bulkBuyAllInfo?.bulkBuySession,
                                meteData = r.data.pageProtocol.requestContext?.bulkBuyMeteData,
                                payOutUuid = bulkBuyAllInfo?.payOutUuid,
                                chapterId = chapterId
                            )
                            dismiss()
                        }
                        // The message is set after show(), the same order every CommonDialog use
                        // in this activity follows.
                        show()
                        setMessage(
                            SpannableStrUtil.buildColoredText(
                                r.data.content.message,
                                resources.getColor(R.color.main_primary_color)
                            )
                        )
                    }
                }
            }

            is ViewResult.Error -> {
                dismissProgressDialogs()
                r.error?.let { ex ->
                    if (!ex.message.isNullOrBlank())
                        ToastUtil.showToast(this, ex.message)
                }
            }
        }
    }

    private fun refreshChapterPrice(index: Int?) {
        // Fed by readPageChapterEndRechargeCountdownFinished; a null index or any chapter other
        // than chapterIndex3 is ignored.
        if (chapterIndex3 == index) {
            viewModel.requestChapterPrice(
                bookId,
                chapterId,
                chapterIndex2,
                chapterIndex3
            )
        }
    }

    private fun handleFixedPriceResult(r: ViewResult<*>) {
        // Observed on fixedPriceData; a success re-initialises the reader even with null data, but
        // toasts only when data is present.
        when (r) {
            is ViewResult.Loading -> return
            is ViewResult.Success -> {
                dismissProgressDialogs()
                if (r.data != null) {
                    if (r.message.isNullOrEmpty()) {
                        ToastUtil.showToast(this, R.string.buy_success)
                    } else {
                        ToastUtil.showToast(this, r.message)
                    }
                }
                initReader()
            }

            is ViewResult.Error -> {
                dismissProgressDialogs()
                // A failure clears the stored chapter discount before the message is toasted.
                viewModel.clearChapterDiscount(bookId)
                r.error?.let { ex ->
                    if (!ex.message.isNullOrBlank())
                        ToastUtil.showToast(this, ex.message)
                }
            }
        }
    }

    private fun startEndOfChapterPay(payRequestItem: ReadPagePayRequestItem) {
        // Any earlier pending H5 request is dropped first, so only this payment can resume when
        // the user returns.
        this.h5RechargeRequest = null
        if (!PayBizManager.checkNativePay(payRequestItem.payCodeServer)
            && !payRequestItem.payRequestItem.payCustomData.isNullOrBlank()
        ) {
            // payCode 可用且 payCustomData 不为空时，记下 H5 充值请求
            this.h5RechargeRequest = LocalH5RechargeRequestItem(
                payCodeServer = payRequestItem.payCodeServer,
                payCustomData = payRequestItem.payRequestItem.payCustomData,
                rechargeTarget = payRequestItem.rechargeTarget,
                rechargeExtParam = payRequestItem.rechargeExtParam,
            )
        }
        // Unlike handlePayRequest, the recharge target goes through unchanged and the source is
        // "endOfChapter".
        PayBizManager.payByServerCode(
            this,
            0,
            payRequestItem.payCodeServer,
            payRequestItem.payRequestItem,
            payRequestItem.paymentTypeInfo,
            payRequestItem.rechargeTarget,
            payRequestItem.rechargeExtParam,
            "endOfChapter",
            bookId
        )
    }

    private fun handleAutoBulkBuyResult(r: ViewResult<*>) {
        // Observed on autoBulkBuyData; Loading returns with the dialogs still up.
        when (r) {
            is ViewResult.Loading -> return
            is ViewResult.Success -> {
                // 切换当前章及前后章的自动购买状态
                bookInfo.getChapterByChapterIndex(chapterIndex3)?.previewPage
                    ?.switchAutoBulkBuyStatus()

                bookInfo.getChapterByChapterIndex(chapterIndex3 - 1)?.previewPage
                    ?.switchAutoBulkBuyStatus()

                bookInfo.getChapterByChapterIndex(chapterIndex3 + 1)?.previewPage
                    ?.switchAutoBulkBuyStatus()
                // After the toggles the page content is redrawn so the preview pages show the new
                // status; an error leaves all three untouched.
                pageLoader?.refreshPageContent()
                dismissProgressDialogs()
            }

            is ViewResult.Error -> {
                dismissProgressDialogs()
                r.error?.let { ex ->
                    if (!ex.message.isNullOrBlank())
                        ToastUtil.showToast(this, ex.message)
                }
            }
        }
    }

    private fun onPageRefreshed(unit: Unit) {
        pageLoader?.invalidatePage()
        setupFooterAdView()
    }

    private fun handleReadingPush(task: ReadingPushTask?) {
        // Observed on readPushData; null is ignored.
        if (task == null) {
            return
        }
        // A task with isShow false does not replace the stored one.
        if (task.isShow) {
            this.readingPushTask = task
            updateBottomTaskView()
        }

        val appRatingPage = task.appRatingPage
        // Without a rating page that has hasAppEvaluate set, the pending flag is cleared.
        if (appRatingPage != null && appRatingPage.hasAppEvaluate) {
            if (appRatingPage.isShow) {
                appRatingPending = false // 重置待显示状态
                showAppRatingDialog(appRatingPage)
            } else {
                appRatingPending = true
            }
        } else {
            appRatingPending = false
        }
    }

    private fun onRefreshRequested(any: Any?) {
        // Reached from refreshData and from the readPageRefreshPreviewChapterKeepCurrent event.
        initReader()
    }

    private fun applyWindowInsets(
        windowInsets: WindowInsetsCompat,
        initialPadding: InitialPadding,

        initialMargin: InitialMargin,
    ) {
        // The status-bar inset becomes the toolbar's top padding and the navigation inset the
        // root's bottom padding; insets of 63 and 126 px give paddingTop 63 on the toolbar and
        // paddingBottom 126 on the root, other paddings unchanged. The initial padding and margin
        // are not used.
        val top = windowInsets.systemWindowInsetTop

        if (topToolBar.paddingTop != top) {
            topToolBar.setPadding(
                topToolBar.paddingLeft,
                top,
                topToolBar.paddingRight,
                topToolBar.paddingBottom
            )
        }

        val bottom = windowInsets.systemWindowInsetBottom

        if (activityRootContainer.paddingBottom != bottom) {
            activityRootContainer.setPadding(
                activityRootContainer.paddingLeft,
                activityRootContainer.paddingTop,
                activityRootContainer.paddingRight,
                bottom
            )
        }
    }

    private fun handleChapterDiscount(discountInfo: ChapterDiscountInfo?) {
        // Observed on chapterDiscountData; a discount is paid for the current chapter, while null
        // clears the discount and closes the dialogs.
        if (discountInfo != null) {
            viewModel.payChapterDiscount(bookId, chapterId, discountInfo)
        } else {
            viewModel.clearChapterDiscount(bookId)
            dismissProgressDialogs()
        }
    }

    /**
     * Hides the long-press selection before the page changes, and redraws the page when asked.
     */
    private fun updateReadPage(redraw: Boolean) {
        cursorLeftView.visibility = View.INVISIBLE
        cursorRightView.visibility = View.INVISIBLE
        longPressPopView.visibility = View.INVISIBLE
        pageView.clearSelect()
        if (redraw) pageView.invalidatePages()
    }

    /** A touch on the page starts from where the finger went down, in either mode. */
    private fun handleActionDownForPageMode(x: Float, y: Float) {
        // startX is the baseline for the 5 px move threshold in onPageTouch, and startTouchPoint
        // the origin passed to onScroll.
        readBookControl.startX = x
        readBookControl.startTouchPoint.set(x, y)
    }

    /**
     * Scroll mode records the same starting point as page mode.
     */
    private fun handleActionDownForScrollMode(x: Float, y: Float) = handleActionDownForPageMode(x, y)

    private fun onLoaderReset(unit: Unit) {
        pageLoader?.clearPageLoader()
    }
    private lateinit var subscribeBtn: ImageView
    private var currentIndex = 0

    private fun setupViews() {
        // Puts the page on a hardware layer when the view itself is not hardware accelerated.
        if (!pageView.isHardwareAccelerated) {
            pageView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
        // The same view as containerView.
        contentContainer = findViewById(android.R.id.content)
        // Two dialogs: loadingDialog for general waits and progressDialog for purchases, which
        // cannot be cancelled; showLoadingDialog and showProgressDialog dismiss one before showing
        // the other.
        loadingDialog = SimpleProgressDialog(this)
        progressDialog = SimpleProgressDialog(this).apply {
            setStatusText(text = resources.getString(R.string.wait_for_purchase))
            setCancelable(false)
        }
        // The buttons route through the companion helpers, which also send the click tracking.
        backBtn.setOnClickListener { view -> onCloseClick(this@ReadBookActivity, view) }
        bulkBuyBtn.setOnClickListener { view -> onBulkBuyClick(this@ReadBookActivity, view) }
        subscribeBtn.setOnClickListener { view -> onSubscribeClick(this@ReadBookActivity, view) }
        writeCommentBtn.setOnClickListener { view -> onWriteCommentClick(this@ReadBookActivity, view) }
        bookDetailBtn.setOnClickListener { view -> onBookDetailClick(this@ReadBookActivity, view) }
        pointSquareView.throttleClick { view -> onPointSquareClick(this@ReadBookActivity, view) }
        // The point square starts hidden, since willShowPopup is false.
        updatePointSquareAnimation(willShowPopup = false)
        // Countdown clicks pass through throttleClick before onSpecialTaskClick.
        countDownView.throttleClick { view -> onSpecialTaskClick(this@ReadBookActivity, view) }
        // The tip margin needs bulkBuyBtn's right edge and the icon's width, so it is taken when
        // the menu first animates in.
        getPopTopInAnimation().setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                updateSystemBarStyle()
                if (!isDiscountShown) {
                    val params =
                        bulkBuyPopupTipView.layoutParams as ViewGroup.MarginLayoutParams
                    // Example with a 1080 px page container, a bulk-buy button ending at 1000 px,
                    // a 48 px bulk-buy icon and 3 dp = 9 px: 1080 - 1000 - 24 - 9 = 47 px of right margin
                    // for the title.
                    val offset = activityRootContainer.right
                        .minus(bulkBuyBtn.right)
                        .minus(bulkBuyIconView.width / 2)
                        .minus(DisplayUtil.dpToPx(this@ReadBookActivity, 3))
                    params.rightMargin = offset
                    bulkBuyPopupTipView.layoutParams = params
                    isDiscountShown = true
                }
                // showMenu has already set this flag before the animation starts.
                isAdShowing = true
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // Only after the show finishes does tapping the mask start a hide.
                popBgView.setOnClickListener { view ->
                    hideOverlayViews()
                }
            }
        })
        getPopTopOutAnimation().setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // Removing the handler first keeps a second tap from starting another hide while
                // this one runs.
                popBgView.setOnClickListener(null)
                updateSystemBarStyle()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // At the end every menu panel turns INVISIBLE and isAdShowing drops, so the bar
                // style is recomputed for reading.
                hideReadViews()
                updateSystemBarStyle()
                isAdShowing = false
            }
        })
        getSlideUpInAnimation().setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                updateSystemBarStyle()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                popBgView.setOnClickListener { view ->
                    hideOverlayViews()
                }
            }
        })
        // Same pattern as the top pair: the slide-up show adds the mask handler at its end, and
        // this slide-down hide removes it at its start.
        getSlideDownOutAnimation().setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                popBgView.setOnClickListener(null)
                updateSystemBarStyle()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                hideReadViews()
                updateSystemBarStyle()
            }
        })
        bottomPopView.setListener(object : ReadBottomPopView.Callback {
            override fun onCatalogClick() {
                hideOverlayViews()
                // Opens the chapter list at the current chapter id, with the names and image
                // falling back to empty strings before bookBasicInfo arrives.
                ChapterListActivity.startChapterList(
                    context = this@ReadBookActivity,
                    bookId = getBookId(this@ReadBookActivity),
                    bookName = getBookInfo(this@ReadBookActivity)?.bookName ?: "",
                    authorName = getBookInfo(this@ReadBookActivity)?.authorName ?: "",
                    authorImageUrl = getBookInfo(this@ReadBookActivity)?.imgUrl ?: "",
                    initChapterId = getChapterId(this@ReadBookActivity),
                    isInBookshelf = true,
                    hideForbidden = true
                )
            }

            override fun onNextChapterClick() {
                // Each navigation clears any text selection first, then lets the loader move.
                updateReadPage(false)
                pageLoader?.onNextChapterClick()
            }

            override fun onAddToBookshelfClick() {
                // An empty book id, or a book already on the shelf, stops the add.
                if (getBookId(this@ReadBookActivity).isEmpty()) return
                if (AppBizDataManager.isBookInBookshelf(getBookId(this@ReadBookActivity))) return
                AppBizDataManager
                    .addToBookshelf(bookId = getBookId(this@ReadBookActivity), lastReadChapterId = chapterId)
            }

            override fun onPageSelected(pageNum: Int) {
                updateReadPage(false)
                pageLoader?.onPageSelected(pageNum = pageNum)
            }

            override fun onDayNightThemeClick() {
                updateThemeViews()
                updateReadPage(false)
                pageLoader?.onDismissSettings()
            }

            override fun onMenuRemoveAdClick() {
                val removeAdInfo = getReadBookInfo(this@ReadBookActivity).menuRemoveAdInfo
                // Nothing opens unless the remove-ad info is valid; 398767 is passed as the page
                // value, the same number onActivityResult handles by reloading chapterIndex3.
                if (removeAdInfo.isValid()) {
                    NdActionUtil.openAction(this@ReadBookActivity, getReadBookInfo(this@ReadBookActivity).menuRemoveAdInfo.removeAdUrl,
                        LocalNdActionExtraParams(page=
                            398767, bookId=getBookId(this@ReadBookActivity), fromMenu=true))
                }
            }

            override fun onPreviousChapterClick() {
                updateReadPage(false)
                pageLoader?.onPreviousChapterClick()
            }

            override fun onBackToPreviousPageClick() {
                // Returns to the chapter and page saved when the menu opened; skips when either is
                // -1, so the loader never receives a -1 position.
                if (currentChapterIndex == -1 || lastPageIndex == -1) return
                pageLoader?.skipToChapterPage(
                    currentChapterIndex, lastPageIndex
                )
            }

            override fun onReadSettingsClick() {
                hideOverlayViews()
                // Show the settings panel once the menu has finished animating out
                getHandler(this@ReadBookActivity).postDelayed({ showBottomMenu() },
                    (getPopTopOutAnimation().duration + 100)
                )
            }

            override fun onDismiss() {
                // When the bottom menu closes it shows chapterName again.
                bottomPopView.setChapterName(chapterName = chapterName)
            }

            fun showBottomMenu() {
                // Shows the settings panel with the shared slide-up animation, whose end attaches
                // the mask's click handler again.
                popView.visibility = View.VISIBLE
                settingsPopView.visibility = View.VISIBLE
                val animation = getSlideUpInAnimation()
                settingsPopView.startAnimation(animation)
            }
        })
        // Given the initial, empty bookInfo; handlePageInfoResult passes the loaded one later.
        bottomPopView.setReadPageBookInfo(readPageBookInfo = bookInfo)
        settingsPopView.setListener(this, object : ReadSettingsPopView.Callback {
            override fun onDismissSettings() {
                updateReadPage(false)
                pageLoader?.onDismissSettings()
            }

            override fun onPageModeChanged() {
                updateReadPage(false)
                // The saved page mode is mapped to a PageAnimation mode for the loader.
                pageLoader?.onPageModeChanged(
                    PageAnimation.Mode.getPageMode(getReadBookControl(this@ReadBookActivity).pageMode())
                )
            }

            override fun onThemeChanged() {
                updateThemeViews()
                updateReadPage(false)
                pageLoader?.onDismissSettings()
            }

            override fun onReadingStyleChanged() {
                // A reading-style change closes the menus and redraws with the new theme and
                // style.
                hideOverlayViews()
                refreshReadPage(Unit)
            }

            override fun onSettingChanged() {
                updateReadPage(false)
                pageLoader?.onSettingChanged()
            }

            override fun onOpenBackgroundShop() {
                // A null or blank shop URL opens nothing.
                ServerConfigManager.serverConfig.readBackgroundShopUrl?.let {
                    if (it.isNotBlank()) {
                        WebViewActivity.start(this@ReadBookActivity, it)
                    }
                }
            }
        })
        adjustMarginPopView.setListener(object : ReadAdjustMarginPopView.Callback {
            // Starting a margin drag and ending it both clear the selection first; the end makes
            // the loader re-apply settings.
            override fun onAdjustMarginStart() {
                updateReadPage(false)
                pageLoader?.onAdjustMarginStart()
            }

            override fun onAdjustMarginEnd() {
                updateReadPage(false)
                pageLoader?.onSettingChanged()
            }
        })
        // Both cursors use this activity's onTouch, which sends them to onCursorTouch.
        cursorRightView.setOnTouchListener(this)
        cursorLeftView.setOnTouchListener(this)
        longPressPopView.setListener(object : ReadLongPressPopView.OnBtnClickListener {
            override fun onCopyClick() {
                // An exception anywhere in the copy skips the remaining steps silently, leaving
                // the selection on screen.
                try {
                    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).run {
                        setPrimaryClip(
                            ClipData.newPlainText(null, pageView.getSelectStr())
                        )
                        ToastUtil.showToast(this@ReadBookActivity, R.string.selected_text_has_copied_to_clipboard)
                        cursorLeftView.visibility = View.INVISIBLE
                        cursorRightView.visibility = View.INVISIBLE
                        longPressPopView.visibility = View.INVISIBLE
                        pageView.clearSelect()
                    }

                } catch (e: Exception) {
                }
            }
        })

        // The menu container starts hidden, which onKeyDown and the center tap read as the menu
        // being closed.
        popView.visibility = View.INVISIBLE

        readBottomTaskCloseBtn.setOnClickListener(this)
        readBottomTaskJoinBtn.setOnClickListener(this)
        updateBottomTaskView()
        // The footer group stays hidden until setupFooterAdView runs for the first loaded book.
        footerAdGroupView.visibility = View.GONE
        updateThemeViews()
    }

    /**
     * Set by applyBookInfo; null until the first bookInfoData value.
     */
    var bookBasicInfo:BookBasicInfo? = null

    lateinit var progressDialog:SimpleProgressDialog

    /**
     * Keys are chapter indexes as strings; an entry first holds the time in ms when that chapter
     * was switched to, and reportReadingData sends a copy and empties the map.
     */
    val chapterReadTimes:HashMap<String, Long> = HashMap()

    /**
     * The last chapter index reported by the loader; notifyChapterEndPushPageChanged receives it.
     */
    private var chapterPosition = 0

    private var pageIndex = 0


    private fun refreshReadPage(event: Unit) {
        // Hides the additional views without a loader update, then asks the loader to
        // refreshStyle.
        this.updateThemeViews()
        hideAdditionalViews(false)
        pageLoader?.refreshStyle()
    }

    private fun onChapterEndPushPageLoaded(page: LocalChapterEndPushPage) {
        // Unlike onChapterEndPush, this stores the data even when unchanged and then tells the
        // ViewModel, passing chapterPosition rather than the page's chapter index.
        if (page.bookId.isNullOrBlank()) return
        if (page.bookId != bookId) return
        val chapterInfo: ReadPageChapterInfo = bookInfo.getChapterByChapterIndex(page.chapterIndex) ?: return
        chapterInfo.chapterEndPushPage = page.data
        viewModel.notifyChapterEndPushPageChanged(bookId, chapterPosition)
    }

    private fun reloadPageLoader(event: Unit) {
        // Used by the refresh-preview and reload-data events.
        hideAdditionalViews(false)
        pageLoader?.reload()
    }

    private fun handlePayRequest(payItem: ReadPagePayRequestItem) {
        h5RechargeRequest = null
        // An invalid target falls back to 100, and that value goes into both the remembered H5
        // item and payByServerCode.
        val rechargeTarget =
            if (payItem.isRechargeTargetValid) payItem.rechargeTarget else 100
        if (!PayBizManager.checkNativePay(payItem.payCodeServer) && !payItem.payRequestItem.payCustomData.isNullOrBlank()) {
            h5RechargeRequest = LocalH5RechargeRequestItem(
                payItem.payCodeServer,
                payItem.payRequestItem.payCustomData,
                rechargeTarget,
                payItem.rechargeExtParam
            )
        }
        // The order-create event is tracked only when report params exist, and before the payment
        // starts.
        payItem.sensorsDataReportParam?.apply {
            SensorsDataHelper.track("orderCreateAction", this.toEventParamsJson())
        }
        PayBizManager.payByServerCode(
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
        // Runs from screenTimeoutRunnable once the timeout expires.
        setKeepScreenOn(false)
    }

    private fun preloadRewardedAd() {
        try {
            loadJob = lifecycleScope.launch {
            }
        } catch (e: Exception) {

        }
    }

    private fun setPendingH5RechargeItem(item: LocalH5RechargeRequestItem) {
        // From readPageSaveLocalH5RechargeRequestItem; replaces any earlier pending item.
        h5RechargeRequest = item
    }

    private fun getLoadPopBottomInAnimation(): Animation {
        // Loads a fresh Animation on each call; only the lazy fields call these loaders.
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
            // A null or empty action opens nothing. The page source defaults to "half" and an
            // invalid target to 100, and from is passed as errorMsg.
            it.ndAction?.let { ndAction ->
                if (ndAction.isEmpty()) return
                NdActionUtil.openAction(
                    this,
                    ndAction,
                    LocalNdActionExtraParams(
                        errorMsg = from,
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
        // Fed by the chapter-end remove-ad and text-link events; null or empty actions are
        // dropped.
        if (action.isNullOrEmpty()) return
        NdActionUtil.openAction(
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
        // dispatchRechargeResult must run first: targets 102 and 103 read bulkBuyAllInfo and
        // chapterDiscountInfo, which clearBulkBuyInfo then empties.
        dispatchRechargeResult(rechargeResult, true)
        clearBulkBuyInfo()
    }

    private fun initFirstInstallBonusFlag() {
        // Runs once, 150 s after opening, on a first-install run whose bonus flag is not yet set.
        if (CDConfigs.isFirstInstallRun() && !AppBizDataManager.isFirstInstallBonusFlagSet()) {
            AppBizDataManager.setFirstInstallBonusFlag(true)
            AppBizDataManager.saveFirstInstallState()
        }
    }

    private fun onRechargeRefresh(rechargeResult: LocalRechargeResult?) {
        // Fed by rechargeFailed; dropping the saved bulk and discount info keeps a later recharge
        // from resuming them.
        clearBulkBuyInfo()
    }

    private fun initFirstInstallFlag() {
        // Same as the bonus flag, but 10 s after opening.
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
        // Fed by readPagePayViewBulkBuy. A blank chapterId ends it before any purchase.
        chapterDiscountInfo.let {
            val chapterId = chapterId
            if (chapterId.isNullOrBlank())
                return@let
            if (it.isSingleChapterBuy) {
                // A single-chapter buy with a charge URL opens that URL with reward point 100 and
                // stops; without one, the chapter is bought directly.
                if (!it.chargeUrl.isNullOrBlank()) {
                    NdActionUtil.openAction(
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
                    viewModel.buyChapter(this.bookId, this.chapterId, isPayHintShowing())
                }
            } else {
                // Batch status 2 buys the bulk now behind the loading dialog; status 3 saves the
                // info and opens the charge URL with reward point 103, the target
                // dispatchRechargeResult pairs with chapterDiscountInfo; other statuses do
                // nothing.
                when (it.batchBuyStatus) {
                    2 -> {
                        showLoadingDialog()
                        viewModel.buyBulk(bookId, chapterId, it.value)
                    }

                    3 -> {
                        if (!it.chargeUrl.isNullOrBlank()) {
                            this.chapterDiscountInfo = it
                            NdActionUtil.openAction(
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
        // A non-blank link saves the info and opens it with reward point 102, the target
        // dispatchRechargeResult pairs with bulkBuyAllInfo; a null or blank link buys straight
        // away with unlockValue.
        chapterDiscountInfo.link?.let {
            if (it.isBlank())
                return@let
            bulkBuyAllInfo = chapterDiscountInfo
            NdActionUtil.openAction(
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
        showLoadingDialog()
        viewModel.buyBulk(bookId, chapterId, chapterDiscountInfo.unlockValue)
    }

    private fun handleBatchBuyResult(buySuccess: Int?) {
        showLoadingDialog()
        // Result code 0 maps to true, 1 to false; any other code is ignored
        val success = when (buySuccess) {
            0 -> true
            1 -> false
            else -> return
        }
        viewModel.updateBatchBuyState(this.bookId, success)
    }

    private fun showContentCloseDialog(previewContent: String?) {
        // Blank content shows nothing; the dialog follows the reader's dialog style and gets its
        // title and content after show().
        if (previewContent.isNullOrBlank()) return
        val contentCloseDialog = ContentCloseDialog(this, readBookControl.dialogStyle)
        contentCloseDialog.show()
        contentCloseDialog.setTitle(R.string.sneak_preview)
        contentCloseDialog.setContent(previewContent)
    }

    private fun rechargeShop(balance: Int?) {
        // balance is null from readPagePayHintOpenRechargeCenter and the event's Int from
        // readPagePayHintShowCoinShopView.
        RechargeShopActivity.start(this, "half", bookId, null, balance)
    }

    private fun refreshChapterEndViews(event: Unit) {
        // Fed by readPageChapterEndAdLoad; skipped while the activity is finishing, destroyed or
        // being recreated.
        if (!isFinishing && !isDestroyed && !isChangingConfigurations) {
            updateChapterEndViews()
        }
    }

    private fun onPreviewAdLoaded(previewAd: ChapterPreviewAd) {
        // The normal watch-ad click and the watch-ad task click both end in watchChapterPreviewAd,
        // which picks the ad type from the preview ad itself.
        watchChapterPreviewAd(previewAd)
    }

    private fun onPreviewAdShown(previewAd: ChapterPreviewAd) {
        watchChapterPreviewAd(previewAd)
    }

    private fun openPopupTaskNdAction(event: Unit) {
        // Fed by readPagePopupTaskEntryInfoClick; opens the popup task's action as a chapter-buy
        // action.
        val action = bookInfo.popupTaskEntryInfo.ndActionStr
        NdActionUtil.openAction(
            this,
            action,
            LocalNdActionExtraParams(isChapterBuy = true)
        )
    }

    private fun openWriteComment(event: Unit) {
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
        // Fed by showReadPagePopupTaskDialogFromCoolingFinished; the dialog receives the
        // activity's freeze manager.
        ReadPagePopupTaskDialogFragment.newInstance(
            watchAdTaskFreezeManager
        ).show(supportFragmentManager, "readPagePopupTaskDialogFragment")
    }

    lateinit var discountTextView: TextView

    lateinit var bottomActionLayout: LinearLayout

    lateinit var bookDetailButton: ImageView

    lateinit var moreButton: ImageView

    lateinit var coverView: View

    lateinit var targetedCountDownView: ReadPageTargetedCountDownView
    /**
     * Recomputed on each page change: true exactly when the current page has a pay hint line.
     */
    var isChapterLocked = false

    /**
     * 冷却结束事件：当前阅读页在前台、且没有其他任务弹窗时，弹出冷却结束弹窗（仅弹一次）。
     */
    fun onReadCoolingFinished(activity: ReadBookActivity, unit: Unit) {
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
            // A popup still pending in ReadBookDataManager also blocks the dialog.
            if (!hasPopupTaskDialog && !hasCoolingFinishedDialog && !ReadBookDataManager.hasPendingPopup()) {
                activity.coolingFinishedShown = true
                val fragment = ReadPageCoolingFinishedFragment.newInstance(activity.bookInfo.popupTaskEntryInfo.info)
                // Clearing the flag when that listener fires lets a later cooling end show the
                // dialog again.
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
        if (!activity.isFinishing && !activity.isDestroyed) {
            // Removal failures are swallowed; the click is tracked in both paths.
            runCatching {
                activity.containerView.removeView(view)
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(clickedView)
            return
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(clickedView)
    }

    fun onReadingTimeReported(activity: ReadBookActivity, result: ReportReadingTimeResult) {
        // The result is stored first, since the countdown and the get-point dialog read it.
        activity.readingTimeResult = result
        activity.updateTargetedCountDown()
        activity.showReadGetPointTaskDialog()
    }

    fun removeContainerChild(activity: ReadBookActivity, view: View) {
        // Runs 5 s after the change-book toast is added, unless the activity is finishing or
        // destroyed.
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
        if (ad.hasExtraAd) {
            ReceiveReadTaskRewardWatchAdFragment.newInstance(ad)
                .show(activity.supportFragmentManager, "receiveReadTaskRewardWatchAdFragment")
            return
        }
        // While a popup task dialog is open, only the server's description is toasted, and a blank
        // one shows nothing.
        for (fragment in activity.supportFragmentManager.fragments) {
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
        if (activity.popView.visibility == View.VISIBLE) {
            activity.hideOverlayViews()
        }
    }

    /**
     * 返回键拦截：若书籍不在书架，先弹 [CommonDialog] 提示加书架。
     */
    private fun handleBackPressed() {
        // Back goes through exitReader, with its recommendations, when the book is on the shelf or
        // the reader came from a push.
        val inShelf = AppBizDataManager.isBookInBookshelf(bookId)

        if (inShelf || fromPush) {
            exitReader()
            return
        }

        // Looked up by chapterIndex, the last free chapter set when page counts arrive; with no
        // such chapter, or no book id, the reader finishes without a prompt.
        val chapterInfo = bookInfo.getChapterByChapterIndex(chapterIndex)
        if (bookId.isNullOrEmpty() || chapterInfo == null) {
            finish()
            return
        }

        val dialog = CommonDialog(this)
        dialog.setOnConfirmListener(object : CommonDialog.OnConfirmListener {
            override fun onConfirmClick(confirm: Boolean) {
                // Confirm adds the book with that chapter; both answers close the dialog and
                // finish, skipping exitReader.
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
        // Fed by readPageShowDailyCoinsBundleGiftView.
        DailyCoinsBundleGiftDialogFragment.newInstance(true, info)
            .show(activity.supportFragmentManager, "dailyCoinsBundleGiftDialogFragment")
    }

    fun onChapterRefreshRequested(activity: ReadBookActivity, index: Int?) {
        // Compares with chapterIndex, not chapterIndex3; null never matches.
        val currentIndex = activity.chapterIndex
        if (index != null && currentIndex == index) {
            activity.viewModel.refreshBookStatus(activity.bookId)
        }
    }

    fun onReadPageReload(activity: ReadBookActivity, unit: Unit) {
        activity.onLoaderReset(Unit)
        activity.viewModel.refreshBookStatus(activity.bookId)
    }

    fun onBookshelfChanged(activity: ReadBookActivity, changedBookId: String?) {
        // The menu's add button is refreshed for every bookshelf change; the book status reloads
        // only when this book was added while the page is visible and locked.
        activity.updateAddToBookshelfButton()
        if (changedBookId == activity.bookId && activity.isPageVisible && activity.isChapterLocked) {
            activity.viewModel.refreshBookStatus(activity.bookId)
        }
    }

    private fun observeViewModel() {
        val activity = this
        with(viewModel) {
            // Every LiveData is observed with the activity as owner, so callbacks arrive only
            // while it is at least started and stop at destroy.
            bookInfoData.observe(this@ReadBookActivity) { body ->
                applyBookInfo(body)
            }
            pageInfoData.observe(this@ReadBookActivity) { result ->
                handlePageInfoResult(result)
            }
            buyData.observe(this@ReadBookActivity) { result ->
                handleBuyResult(result)
            }
            rechargeData.observe(this@ReadBookActivity) { result ->
                handleRechargeResult(result)
            }
            buy2Data.observe(this@ReadBookActivity) { result ->
                handleBuyResult2(result)
            }
            bulkBuyData.observe(this@ReadBookActivity) { result ->
                handleBulkBuyConfirm(result)
            }
            fixedPriceData.observe(this@ReadBookActivity) { result ->
                handleFixedPriceResult(result)
            }
            autoBulkBuyData.observe(this@ReadBookActivity) { result ->
                handleAutoBulkBuyResult(result)
            }
            readPushData.observe(this@ReadBookActivity) { task ->
                handleReadingPush(task)
            }
            refreshData.observe(this@ReadBookActivity) {
                onRefreshRequested(it)
            }
            chapterDiscountData.observe(this@ReadBookActivity) { body ->
                handleChapterDiscount(body)
            }
            receiveRewardData.observe(this@ReadBookActivity) { response ->
                onReceiveTaskPointReward(activity, response)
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
                onChapterEndPushPageLoaded(body)
            }
            rechargeOrderStatusData.observe(this@ReadBookActivity) { result ->
                handleRechargeOrderStatus(activity, result)
            }
            halfChargeData.observe(this@ReadBookActivity) { page ->
                dismissProgressDialogs()
                if (supportFragmentManager.fragments.none { it is ReadPageRechargeDialogFragment }) {
                    ReadPageRechargeDialogFragment.newInstance(page)
                        .show(supportFragmentManager, "readPageRechargeDialogFragment")
                }
            }
        }
    }

    fun onBookStatusRefresh(activity: ReadBookActivity, unit: Unit) {
        // Fed by readPagePayHintFixedPriceBuy.
        activity.viewModel.refreshBookStatus(activity.bookId)
    }

    fun openNdAction(activity: ReadBookActivity, link: String?) {
        // The action finishes this page on return only when the reader was opened from the
        // bookstore.
        val finishCurrentPage = activity.finishOnReturn
        NdActionUtil.openAction(
            activity, link,
            LocalNdActionExtraParams(finishCurrentPage = finishCurrentPage, fromReadPage = true)
        )
    }

    /**
     * A paid order goes on as a recharge; an unpaid one, checked for the first time, shows the
     * payment check with its retry.
     */
    fun handleRechargeOrderStatus(activity: ReadBookActivity, result: LocalRechargeOrderStatusResult) {
        activity.dismissProgressDialogs()
        if (result.isSuccess()) {
            // A success closes the recharge dialogs and dispatches the order's target through the
            // private overload.
            activity.handleRechargeOrderStatus(result)
        } else if (!result.isRetry()) {
            // The check dialog's retry calls retryRechargeOrderCheck; a result already marked as a
            // retry shows nothing.
            PayResultCheckDialogFragment.newInstance(false) { retryRechargeOrderCheck(activity, result) }
                .show(activity.supportFragmentManager, "payResultCheckDialogFragment")
        }
    }

    fun retryRechargeOrderCheck(activity: ReadBookActivity, result: LocalRechargeOrderStatusResult): Unit {
        activity.showLoadingDialog()
        // Re-checks the same order with true as the second argument and the original target and
        // ext param.
        activity.viewModel.checkRechargeOrderStatus(
            result.customData, true, result.rechargeTarget, result.rechargeExtParam
        )
    }

    /** 上报当前章节及累计的阅读时长 */
    fun reportReadingData() {
        val id = bookId
        if (!id.isNullOrBlank()) {
            ReadBizReportManager.reportReadingChapter(bookId, chapterId)
            if (!chapterReadTimes.isNullOrEmpty()) {
                // toMutableMap sends a copy, so clearing the map afterwards leaves the report
                // intact.
                ReadBizReportManager.reportChapterReadTimes(bookId, chapterReadTimes.toMutableMap())
                chapterReadTimes.clear()
            }
        }
    }

    /** 保存阅读记录；书名为空时取书籍信息中的书名 */
    fun saveReadRecord() {
        // Runs on every page touch-up; the saved chapter index is chapterIndex, while the page
        // index, id and name are the latest ones.
        var name: String? = bookName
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
            if (watchAdFreezeManager.isFreezing()) {
                ToastUtil.showToast(this, R.string.watch_ad_freezing_toast)
                return
            }
            // A normal ad is "OnceRewardAd", a multi-time task "NTimesRewardAd", and anything else
            // gets an empty type.
            val adType = if (previewAd.isNormalWatchAdType()) "OnceRewardAd"
            else if (previewAd.isWatchAdTaskTypeMulti()) "NTimesRewardAd" else ""
            val ndActionLink = previewAd.ndActionLink
            val watchAdTaskTypeMulti = previewAd.isWatchAdTaskTypeMulti()
            val currentBookId = bookId
            NdActionUtil.openAction(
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
            // This tracking event is sent only if NdActionUtil.openAction returns without throwing. Any
            // exception ends the method silently.
            AdManager.reportAdEvent("admob_proceed_to_watch", "08", "screen_half_reward")
        } catch (e: Exception) {
        }
    }

    /** The watch-ad task entry of the book being read, as the server sent it. */
    val popupTaskEntryInfo: PopupTaskEntryInfo
        get() = bookInfo.popupTaskEntryInfo

    /**
     * The watch-ad task: loads and shows the task's rewarded ad; once its reward is earned the
     * server grants it (the reward dialog follows) and the task freezes. While frozen, or when no
     * ad loads, only a toast shows.
     */
    fun watchRewardedAd(position: String) {
        // The freeze check comes before any ad load.
        if (watchAdFreezeManager.isFreezing()) {
            ToastUtil.showToast(this, R.string.watch_ad_freezing_toast)
            return
        }
        // A missing unit id loads with an empty string.
        val unitId = bookInfo.popupTaskEntryInfo.adUnitId.orEmpty()
        AdManager.loadRewardedAd(this, unitId, "", position, object : RewardedAdLoadListener {
            override fun onAdLoaded(ad: Any) {
                // A load that completes after the reader started closing is dropped.
                if (isFinishing || isDestroyed) return
                AdManager.reportAdEvent("admob_show_screen", "06", position)
                AdManager.showRewardedAd(this@ReadBookActivity, ad, object : RewardedAdShowListener {
                    override fun onAdShown(adSource: String?, adapterClassName: String?) {
                        isAdShowing = true
                    }

                    override fun onUserEarnedReward(adSource: String?, adapterClassName: String?) {
                        // The reward is claimed for this book and position, then the task freezes.
                        viewModel.receiveWatchAdReward(bookId, position)
                        freezeWatchAdTask(true)
                    }

                    override fun onAdClosed(adSource: String?, adapterClassName: String?) {
                        isAdShowing = false
                    }

                    override fun onAdShowFailed(adSource: String?, adapterClassName: String?, errorCode: Int, errorMessage: String) {
                        isAdShowing = false
                        ToastUtil.showToast(this@ReadBookActivity, R.string.watch_ad_freezing_toast)
                    }
                })
            }

            override fun onAdLoadFailed(errorCode: Int, errorMessage: String) {
                ToastUtil.showToast(this@ReadBookActivity, R.string.watch_ad_freezing_toast)
            }
        })
    }

    /**
     * 字体选择弹窗：字体选中后刷新当前页字体。
     */
    fun showTypefaceSelectDialog() {
        val dialog = TypefaceSelectDialog(this)
        // The listener is attached after show().
        dialog.show()
        dialog.setOnTypefaceSelectListener(object : TypefaceSelectDialog.OnTypefaceSelectListener {
            override fun onTypefaceSelected() {
                // pageLoader may be null, in which case the font change is not applied to the
                // current page.
                pageLoader?.refreshFont()
            }
        })
    }

    var autoContinueState = false

    /**
     * Set the first time any chapter's page count is ready.
     */
    var pageLoaded = false

    lateinit var rightImageView: ImageView

    fun initReader() {
        // The target position goes into bookInfo first, so both a new and an existing loader start
        // from chapterIndex3 and chapterPageIndex.
        bookInfo.currentChapterIndex = chapterIndex3
        bookInfo.currentChapterPageIndex = chapterPageIndex
        // The background follows the current reading setting on every call.
        activityRootContainer.setBackgroundDrawable(readBookControl.bgDrawable)
        // 已有加载器时只刷新书籍信息并跳转到当前位置
        if (pageLoader != null) {
            pageLoader?.setBookInfo(bookInfo)
            pageLoader?.skipToChapterPage(chapterIndex3, chapterPageIndex)
            return
        }
        // The touch listener and the loader callbacks below are set only when the loader is first
        // built.
        pageView.setTouchListener(object : PageView.TouchListener {
            override fun onCenterClick() {
                // A center tap toggles the menu.
                if (popView.visibility == View.VISIBLE) hideOverlayViews() else showMenu()
            }

            override fun onPageTouchDown() {
            }

            override fun onPageTouchUp() {
                // Progress is saved every time the finger lifts.
                saveReadRecord()
            }

            override fun onPageScrollStart() {
                // Scrolling hides the selection handles and popup but keeps the selection itself.
                cursorLeftView.visibility = View.INVISIBLE
                cursorRightView.visibility = View.INVISIBLE
                longPressPopView.visibility = View.INVISIBLE
            }
        })
        // setPageSize builds the loader for this bookInfo and returns it, possibly null; the
        // callbacks below feed loader events back into the activity.
        val loader = pageView.setPageSize(this, bookInfo
            , object : APageLoader.Callback {
                override fun onChapterReady() {
                    onChapterReady(this@ReadBookActivity)
                }

                override fun onNoPreviousChapter() {
                    ToastUtil.showToast(this@ReadBookActivity, R.string.no_previous_chapter, Toast.LENGTH_LONG)
                }

                override fun onChaptersAdded(chapters: ArrayList<ReadPageChapterInfo>) {
                    // Chapters the loader adds are merged into bookInfo, which getChapterCount and
                    // getChapterInfo then read.
                    bookInfo.addChapters(chapters)
                }

                override fun getChapterCount(): Int {
                    return bookInfo.chapterCount
                }

                override fun onEndOfBook() {
                    // A recommendation page with a channel opens the end-book recommendation;
                    // otherwise a change-book link opens that book, and with neither, or no page
                    // at all, a no_next_chapter toast shows.
                    val page = viewModel.endBookPage
                    if (page?.channel != null) {
                        EndBookRecommendActivity.openEndBookRecommend(
                            this@ReadBookActivity,
                            bookId,
                            page
                        )
                    } else {
                        page?.changeBook?.let { book ->
                            NdActionUtil.openAction(
                                this@ReadBookActivity,
                                book.startReadingLink,
                                LocalNdActionExtraParams(
                                    bookId = bookId,
                                    isLocal = true,
                                    fromReader = true,
                                )
                            )
                        } ?: ToastUtil.showToast(
                            this@ReadBookActivity,
                            R.string.no_next_chapter,
                            Toast.LENGTH_LONG
                        )
                    }
                }

                override fun onChapterSwitched(chapterIndex: Int) {
                    // Reading time is reported under the old chapterId, which is replaced further
                    // down.
                    viewModel.reportReadingTime(bookInfo.id, chapterId, bookTag, false)
                    // A switch to a chapter other than the start one turns the start chapter's
                    // stored timestamp into whole seconds, rounded to nearest: entered at
                    // 1,000,000 ms and now 1,061,400 ms gives (61,400 + 500) / 1000 = 61. A start
                    // chapter without an entry gets 0.
                    if (chapterIndex != getStartChapterIndex(this@ReadBookActivity)) {
                        if (getReadDurations(this@ReadBookActivity).containsKey(getStartChapterIndex(this@ReadBookActivity).toString())) {
                            getReadDurations(this@ReadBookActivity)[getStartChapterIndex(this@ReadBookActivity).toString()] =
                                (System.currentTimeMillis() - getReadDurations(this@ReadBookActivity)[getStartChapterIndex(this@ReadBookActivity).toString()]!!.toLong() + 500) / 1000
                        } else {
                            getReadDurations(this@ReadBookActivity)[getStartChapterIndex(this@ReadBookActivity).toString()] = 0L
                        }
                    }
                    // The chapter switched to always gets the current time as its entry.
                    getReadDurations(this@ReadBookActivity)[chapterIndex.toString()] = System.currentTimeMillis()
                    // When updateChapter runs, isBookReady becomes true, so the preview-shop check
                    // further down only passes on a switch where this step was skipped.
                    if (!autoBuyPending || chapterIndex != getStartChapterIndex(this@ReadBookActivity)) {
                        isBookReady = true
                        viewModel.updateChapter(bookId, chapterIndex)
                    }
                    chapterPosition = chapterIndex
                    // An empty chapter list, or an index at or past chapterCount, stops after the
                    // position is recorded; chapterId and chapterName then keep their old values.
                    if (bookInfo.getReadPageChapterInfoList().isEmpty() || chapterIndex >= bookInfo.chapterCount) {
                        return
                    }
                    //获取章节目录相关的信息
                    val chapterInfo: ReadPageChapterInfo? = getChapterInfo(chapterIndex)
                    // Missing chapter data leaves an empty id and name.
                    chapterId =
                        if (chapterInfo != null && chapterInfo.chapter != null && chapterInfo.chapter.id != null) chapterInfo.chapter.id else ""
                    chapterName = if (chapterInfo != null && chapterInfo.chapter != null && chapterInfo.chapter.chapterName != null) chapterInfo.chapter.chapterName else ""

                    if (chapterInfo != null) {
                        // A chapter without a preview page is marked read, and for chapters at or
                        // after the start one the end page loads unless an effective push page is
                        // already stored.
                        if (chapterInfo.previewPage == null) {
                            ReadBookDataManager.markChapterRead(chapterInfo.chapter.id)
                            if (chapterIndex >= getStartChapterIndex(this@ReadBookActivity)) {
                                if (chapterInfo.chapterEndPushPage == null || !chapterInfo.chapterEndPushPage!!.isEffective) {
                                    viewModel.loadBookEndPage(
                                        bookId,
                                        chapterId,
                                        chapterIndex,
                                        getStartChapterIndex(this@ReadBookActivity)
                                    )
                                }
                            }
                        } else {
                            // A preview chapter loads its preview; the first such chapter per book
                            // also reloads book info, guarded by bookLoaded.
                            viewModel.loadPreview(chapterInfo.bookId, chapterInfo.chapter.id)
                            if (!this@ReadBookActivity.bookLoaded) {
                                bookLoaded = true
                                viewModel.loadBookInfo(bookId)
                            }
                        }
                        // A chapter without a preview clears isBookReady. A preview of uiType 0
                        // whose balance is short calls showPreviewShop once, with the half-screen
                        // collect info or an empty string.
                        if (chapterInfo.previewPage == null) {
                            isBookReady = false
                        } else if (chapterInfo.previewPage!!.uiType == 0
                            && !chapterInfo.previewPage!!.isMoneyEnough
                            && !isBookReady
                        ) {
                            isBookReady = true
                            viewModel.showPreviewShop(
                                chapterInfo.bookId,
                                chapterInfo.chapter.id,
                                if (chapterInfo.previewPage!!.previewInfo.newShopInfo != null &&
                                    chapterInfo.previewPage!!.previewInfo.newShopInfo!!.halfScreenCollectInfo != null
                                )
                                    chapterInfo.previewPage!!.previewInfo.newShopInfo!!.halfScreenCollectInfo!!
                                else
                                    ""
                            )
                        }
                    }
                }

                override fun getChapterInfo(chapterIndex: Int): ReadPageChapterInfo? {
                    return bookInfo.getChapterByChapterIndex(chapterIndex)
                }

                override fun onChapterPagesCounted(totalPages: Int) {
                    // The progress bar spans the chapter's pages from 0: 12 pages give a max of
                    // 11, and 0 pages a max of 0. It is disabled while the chapter is loading or
                    // has failed.
                    run {
                        bottomPopView.readProgressView.let {
                            it.max = max(0, totalPages - 1)
                            it.progress = 0
                            it.isEnabled =
                                pageLoader?.status != TxtChapter.Status.LOADING && pageLoader?.status != TxtChapter.Status.ERROR
                        }
                    }
                }

                override fun onPageChanged(chapterIndex: Int, pageIndex: Int) {
                    // 设置阅读器的章节位置
                    chapterPosition = chapterIndex
                    chapterPageIndex = pageIndex
                    // 更新书籍信息中的当前章节索引和页索引
                    bookInfo.currentChapterIndex = chapterIndex
                    bookInfo.currentChapterPageIndex = pageIndex

                    // Reading time is reported on every page change as well.
                    viewModel.reportReadingTime(bookInfo.id, chapterId, bookTag, false)
                    // Rebuilds the chapter-end views, names the chapter in the bottom menu and
                    // clears any selection.
                    onPageReady(this@ReadBookActivity)
                    bottomPopView.setChapterName(chapterName)
                    updateReadPage(false)
                    bottomPopView.readProgressView.post {
                        // 更新读书进度条
                        bottomPopView.readProgressView.progress = pageIndex
                    }

                    // 如果正在加载页面并且当前章节索引大于章节索引2，则更新章节索引2
                    if (pageLoader?.status == TxtChapter.Status.LOADING && chapterIndex > this@ReadBookActivity.chapterIndex2) {
                        this@ReadBookActivity.chapterIndex2 = chapterIndex
                    }

                    val page = pageLoader?.currentPage()
                    // 如果当前页面不为空且是当前章节的第一页，则进行阅读冻结
                    if (page != null && page.chapterInfo != null && page.chapterInfo.isFirstPage
                        && !isAdPreloaded
                    ) {
                        // Once set, it stays true until resetReadingState runs for the next book.
                        isAdPreloaded = true
                    }
                    // onBookshelfChanged reads this lock state.
                    isChapterLocked = pageLoader?.currentPage()?.payHintLine() != null
                    // The footer banner and the task bar follow the page that now shows.
                    updateFooterAd()
                }

                override fun onChapterPageCountReady(chapterIndex: Int, chapter: Chapter?) {
                    pageLoaded = true
                    // chapterIndex becomes the last free chapter of the whole list, whichever
                    // chapter was just counted.
                    this@ReadBookActivity.chapterIndex = getFreeChapterIndex()
                }

                override fun onPageRefreshRequested() {
                    updateReadPage(true)
                }

                override fun onLoadComplete() {
                    onPageReady(this@ReadBookActivity)
                    bottomPopView.setChapterName(chapterName)
                }

            })
        this.pageLoader = loader
        // The loader is stored before loading starts, so callbacks fired during startLoad can
        // reach it through pageLoader.
        loader?.setDisplayConfig(SystemUtil.getDisplayConfig(this))
        pageLoader?.startLoad()
        // The bar style is applied once the root has been laid out.
        activityRootContainer.post { updateSystemBarStyle() }
    }

    fun openWriteComment() {
        // Signed-out users go to phone binding. Abroad builds also need a bound email and accepted
        // comment privacy, each asked in a dialog; bindEmailOrAgreedCommentPrivacySuccess calls
        // this again so the flow resumes.
        if (!UserRepository.getInstance().isLoggedIn) {
            BindPhoneActivity.openBindPhone(this)
        } else {
            if (CDConfigs.isAbroad) {
                if (!UserRepository.getInstance().isEmailBound) {
                    BindEmailDialogFragment.newInstance().show(
                        supportFragmentManager,
                        "bindEmailDialogFragment"
                    )
                    return
                } else if (!AppPreferencesHelper.isCommentPrivacyAccepted()) {
                    CommentPrivacyDialogFragment.newInstance().show(
                        supportFragmentManager,
                        "commentPrivacyFragmentTag"
                    )
                    return
                }
            }

            WriteBookCommentActivity.start(this, bookId)
        }
    }

    fun hideAdditionalViews(needUpdateReadPage: Boolean) {
        // Acts only on the change to INVISIBLE, so the loader update runs at most once per hide.
        if (additionalViewContainer.visibility != View.INVISIBLE) {
            additionalViewContainer.visibility = View.INVISIBLE
            if (needUpdateReadPage) {
                pageLoader?.updateReadPage()
            }
        }
    }

    fun dismissProgressDialogs() {
        // Closes both dialogs, whichever is showing.
        loadingDialog.dismiss()
        progressDialog.dismiss()
    }

    fun setupFooterAdView() {
        try {
            // Any previous banner is destroyed and the container emptied before a new one is
            // built.
            footerAdPending = false
            adView?.run {
                AdManager.destroyAdView(this)
                footerAdContainer.removeAllViews()
            }
            // A footer ad needs both consent from GoogleUMPManager and a unit ID. Without either,
            // the footer ad group is hidden and no ad view is created.
            val googleCanRequestAds = GoogleUMPManager.canRequestAds
            // The unit id comes from the first footer-ad entry for the current ad platform whose
            // unit ID is non-blank.
            val footerAdUnitId =
                bookInfo.footerAdList.firstOrNull { it.adPlatform == AdManager.currentAdPlatform() && !it.unitID.isNullOrBlank() }?.unitID
                    ?: ""
            if (footerAdUnitId.isBlank() || !googleCanRequestAds) {
                footerAdGroupView.visibility = View.GONE
                return
            }
            // The ADMOB platform gets a Google Mobile Ads AdView; any other platform gets a
            // MaxAdView.
            adView = if (AdManager.currentAdPlatform() == AdPlatform.ADMOB) {
                AdView(this).apply {
                    adUnitId = footerAdUnitId
                }
            } else {
                MaxAdView(footerAdUnitId)
            }
            footerAdContainer.addView(adView)
            // The banner loads on the container's next global layout, when getViewWidth can use
            // the laid-out group width; the listener removes itself so the load happens once.
            footerAdContainer.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    footerAdContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    loadFooterAd(footerAdUnitId)
                }
            })
            // The footer ad group stays hidden while the current page shows a pay hint line. With
            // no loader or no page, the check yields null and the container is shown.
            if (pageLoader?.currentPage()?.payHintLine() == null) {
                footerAdGroupView.visibility = View.VISIBLE
            } else {
                footerAdGroupView.visibility = View.GONE
            }
        } catch (e: Exception) {

        }
    }

    fun resetReadingState() {
        // Called on creation and for each new book: clears per-book flags, requests the chapter at
        // chapterIndex2 and the book info, drops any pending pay item and reports the opening.
        closeRechargeBuyNow = false
        isAdPreloaded = false
        viewModel.loadBookChapter(bookId, chapterIndex2, true)
        viewModel.loadBookInfo(bookId)
        bookLoaded = false
        viewModel.setPendingPayItem(null)
        ReportManager.openReadingPage(bookId)
        ReadBizReportManager.reportOpenBook(bookId)
    }

    fun observeLiveEvents() {
        // Every subscription is bound to this activity's lifecycle; these first two receive what
        // TimeAndBatteryInfoReceiver posts.
        LiveEventBus.get<Unit>("timeChanged").observe(this) {
            pageView.updateTime()
        }
        LiveEventBus.get("batteryChanged", Int::class.java).observe(this) {
            pageView.updateBattery(it)
        }
        //解锁当前章节
        LiveEventBus.get("readPageUnlockCurrentChapter", ReadPageChapterInfo::class.java)
            .observe(this) {
                onUnlockCurrentChapter(this, it)
            }

        //新人引导章节解锁
        LiveEventBus.get("readPageNewbieUnlockCurrentChapter", ReadPageChapterInfo::class.java)
            .observe(this) {
                onNewbieUnlockCurrentChapter(this, it)
            }

        //平台券解锁当前章节
        LiveEventBus.get("readPageUnlockCurrentChapterByCoupon", ReadPageChapterInfo::class.java)
            .observe(this) {
                onUnlockCurrentChapterByCoupon(this, it)
            }
        //刷新预览章节
        LiveEventBus.get<Unit>("readPageRefreshPreviewChapter")
            .observe(this) {
                reloadPageLoader(Unit)
            }
        // The Boolean tells onHalfPayDone whether to freeze the watch-ad task.
        LiveEventBus.get<Boolean>("watchRewardAdReportSuccess")
            .observe(this) {
                onHalfPayDone(this, it)
            }
        //从支付框中打开充值中心
        LiveEventBus.get<Unit>("readPagePayHintOpenRechargeCenter")
            .observe(this) {
                rechargeShop(null)
            }
        LiveEventBus.get<Unit>("readPageInvalidateCurrent")
            .observe(this) {
                pageView.invalidateCurrentPage()
            }
        LiveEventBus.get<Unit>("readPageInvalidate")
            .observe(this) {
                pageView.invalidatePages()
            }

        LiveEventBus.get<Unit>("readPageRefreshUI")
            .observe(this) {
                refreshReadPage(Unit)
            }
        LiveEventBus.get<Unit>("readPageReloadData")
            .observe(this) {
                reloadPageLoader(Unit)
            }
        // Pay clicks from the pay hint start a "half" payment here.
        LiveEventBus.get<ReadPagePayRequestItem>("readPagePayHintDoPayItem")
            .observe(this) {
                handlePayRequest(it)
            }
        LiveEventBus.get<LocalH5RechargeRequestItem>(
            "readPageSaveLocalH5RechargeRequestItem"
        ).observe(this) {
            setPendingH5RechargeItem(it)
        }
        LiveEventBus.get<Unit>("removeLocalH5RechargeRequestItem")
            .observe(this) {
                clearPendingH5RechargeItem(Unit)
            }
        LiveEventBus.get<LocalReadPagePayHintNdAction>("readPagePayHintHandleNdAction")
            .observe(this) {
                handlePayHintAction(it)
            }

        LiveEventBus.get("readPageChapterEndRemoveAdHandleNdAction", String::class.java)
            .observe(this) {
                openNdAction(it)
            }
        // A recharge success resumes the pending purchase and then clears the saved bulk info; a
        // failure only clears it; a cancel does nothing.
        LiveEventBus.get("rechargeSuccess", LocalRechargeResult::class.java)
            .observe(this) {
                onRechargeSuccess(it)
            }
        LiveEventBus.get<LocalRechargeResult>("rechargeFailed")
            .observe(this) {
                onRechargeRefresh(it)
            }
        LiveEventBus.get<LocalRechargeResult>("rechargeCancel")
            .observe(this) {
                onRechargeEmpty(it)
            }
        LiveEventBus.get("readPagePayViewBulkBuy", ChapterDiscountInfo::class.java)
            .observe(this) {
                handleChapterDiscount2(it)
            }
        LiveEventBus.get<LocalBulkBuyAllInfo>("readPagePayViewBulkBuyAll")
            .observe(this) {
                handleBulkBuyInfo(it)
            }

        // handleBatchBuyResult accepts codes 0 and 1 from this event.
        LiveEventBus.get("readPageUpdateAutoBulkBuyStatus", Int::class.java)
            .observe(this) {
                handleBatchBuyResult(it)
            }

        LiveEventBus.get("readPagePayHintQuestionShowDetailDesc", String::class.java)
            .observe(this) {
                showContentCloseDialog(it)
            }
        LiveEventBus.get<Int>("readPagePayHintShowCoinShopView")
            .observe(this) {
                rechargeShop(it)
            }

        LiveEventBus.get<Unit>("readPageChapterEndAdLoad")
            .observe(this) {
                refreshChapterEndViews(Unit)
            }
        LiveEventBus.get<ChapterPreviewAd>("readPagePayHintNormalWatchAdClick")
            .observe(this) {
                onPreviewAdLoaded(it)
            }
        LiveEventBus.get<ChapterPreviewAd>("readPagePayHintWatchAdTaskClick")
            .observe(this) {
                onPreviewAdShown(it)
            }
        LiveEventBus.get<Unit>("readPagePopupTaskEntryInfoClick")
            .observe(this) {
                openPopupTaskNdAction(Unit)
            }
        LiveEventBus.get<Unit>("bindEmailOrAgreedCommentPrivacySuccess").observe(this) {
            openWriteComment()
        }
        LiveEventBus.get<Unit>("showReadPagePopupTaskDialogFromCoolingFinished").observe(this) {
            showPopupTaskDialog(Unit)
        }
        // The freeze listener also posts this event when the freeze percent reaches 0.
        LiveEventBus.get<Unit>("showReadPageCoolingFinishedDialog").observe(this) {
            onReadCoolingFinished(this, Unit)
        }
        LiveEventBus.get<ReportReadingTimeResult>("readPageReportReadingTimeResult")
            .observe(this) {
                onReadingTimeReported(this, it)
            }
        LiveEventBus.get<ReceiveTaskPointRewardExtraAd>(
            "watchRewardAdReportSuccessHasExtraAd"
        )
            .observe(this) {
                onReceiveTaskPointReward(this, it)
            }
        // Continue-read from the return-read recommendation refreshes the loader.
        LiveEventBus.get<Unit>("readPageReturnReadRecommendContinueRead")
            .observe(this) {
                onLoaderRefresh(this, Unit)
            }

        LiveEventBus.get<DailyCoinsBundleBCardInfo>("readPageShowDailyCoinsBundleGiftView").observe(this) {
            showDailyCoinsBundleGift(this, it)
        }
        LiveEventBus.get<Int>("readPageRechargeItemCountdownFinished")
            .observe(this) {
                onChapterRefreshRequested(this, it)
            }
        LiveEventBus.get<Unit>("readPagePayHintFixedPriceBuy")
            .observe(this) {
                onBookStatusRefresh(this, Unit)
            }
        LiveEventBus.get<String>("bookshelfAddBook")
            .observe(this) {
                onBookshelfChanged(this, it)
            }
        LiveEventBus.get<Unit>("readPageRefreshPreviewChapterKeepCurrent")
            .observe(this) {
                onRefreshRequested(Unit)
            }
        LiveEventBus.get<String>("readPageChapterEndBookRecommendClick")
            .observe(this) {
                openNdAction(this, it)
            }
        LiveEventBus.get<String>("readPageChapterEndTextLinkRecommendClick")
            .observe(this) {
                openNdAction(it)
            }
        LiveEventBus.get<ArrayList<*>>(
            "readPagePayHintRechargeCoinItemExpose"
        ).observe(this) {
            submitChapterList(it)
        }
        LiveEventBus.get<ArrayList<*>>("readPagePayHintActivityZoneExposureData")
            .observe(this) {
                submitBookList(it)
            }
        LiveEventBus.get<LocalChapterPreviewRechargeBuyNowExposure>(
            "reportReadPageRechargeBuyNowExposure"
        ).observe(this) {
            reportChapterPreviewExposure(it)
        }
        LiveEventBus.get<Unit>("readPageRechargeBuyNowClose")
            .observe(this) {
                handleRechargeBuyNowClosed(Unit)
            }
        LiveEventBus.get<LocalReadPageChapterEndRechargeExposure>(
            "readPageChapterEndRechargeExpose"
        ).observe(this) {
            onChapterEndExposure(it)
        }
        LiveEventBus.get<Int>("readPageChapterEndRechargeCountdownFinished")
            .observe(this) {
                refreshChapterPrice(it)
            }
        LiveEventBus.get<ReadPagePayRequestItem>("readPageChapterEndRechargeDoPay")
            .observe(this) {
                startEndOfChapterPay(it)
            }
        // After a consent change the banner is rebuilt only when the current page has none of the
        // four chapter-end lines; with no loader or page nothing happens.
        LiveEventBus.get<Unit>("googleUMPChanged")
            .observe(this) {
                footerAdPending = false
                pageLoader?.currentPage()?.let { chapterEndRecommendationPage ->
                    if (chapterEndRecommendationPage.chapterEndAdLine() == null
                        && chapterEndRecommendationPage.chapterEndBookRecommendLine() == null
                        && chapterEndRecommendationPage.chapterEndTextLinkLine() == null
                        && chapterEndRecommendationPage.chapterEndRechargeLine() == null
                    ) {
                        footerAdContainer.visibility = View.VISIBLE
                        setupFooterAdView()
                    }
                }
            }
    }

    fun reportPopupTaskExposure() {
        // The exposure event is sent only for a valid task entry, but the entry on the current
        // page refreshes either way.
        if (bookInfo.popupTaskEntryInfo.isValid()) {
            AdManager.reportAdEvent("admob_show_screen", "06", "page_task_reward")
        }
        pageLoader?.currentPage()?.refreshPopupTaskEntry()
    }

    fun hideReadBottomTaskOnChapterEnd() {
        // This is the reverse of the check in the consent-change handler. needHide is null when
        // there is no current page, and then the task bar is left alone.
        val needHide = pageLoader?.currentPage()?.run {
            chapterEndAdLine() != null
                    || chapterEndBookRecommendLine() != null
                    || chapterEndTextLinkLine() != null
                    || chapterEndRechargeLine() != null
        }
        // The visibility guard makes this a one-time change, so later calls do not clear the task
        // icon again.
        if (needHide == true && readBottomTaskGroupView.visibility != View.GONE) {
            readBottomTaskGroupView.visibility = View.GONE
            readBottomTaskIconView.setImageDrawable(null)
        }
    }

    fun isPayHintShowing(): Boolean {
        // False with no loader, no page or no pay hint line.
        return pageLoader?.currentPage()?.payHintLine()?.isShowing()
            ?: false
    }

    fun setKeepScreenOn(keepScreenOn: Boolean) {
        // Set on the content view, so the screen stays on while that view is shown.
        containerView.keepScreenOn = keepScreenOn
    }

    @SuppressLint("MissingPermission")
    fun loadFooterAd(footerAdUnitId: String?) {
        // No banner view or a blank unit id loads nothing.
        if (adView == null || footerAdUnitId.isNullOrBlank()) {
            return
        }
        try {
            AdManager.reportAdEvent("admob_ad_request", "03", "page_banner")
            // Loads into the existing adView at the group's width, or the screen width before
            // layout, and at the footer height from resources.
            AdManager.loadBannerAd(
                this,
                adView,
                getViewWidth(),
                footerAdContainer.resources.getDimensionPixelSize(R.dimen.read_book_footer_ad_height),
                footerAdUnitId,
                object : AdPlatformHelper.AdLoadCallback {}
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun postPreloadRewardedAd() {
        pageView.post {
            preloadRewardedAd()
        }
    }

    override fun onBuySuccess(bookId: String, success: Boolean) {
        // Refreshes the status of the book the dialog reports, behind the loading dialog.
        showLoadingDialog()
        viewModel.refreshBookStatus(bookId)
    }

    override fun onBuyDialogDismiss(bookId: String) {
        // Only a dismiss for the current book re-initialises the reader.
        if (bookId == this.bookId) {
            initReader()
        }
    }

    /**
     * Main-looper handler for the screen timeout; its runnable is removed in onDestroy.
     */
    val handler: Handler = Handler(Looper.getMainLooper())

    fun updateChapterEndViews() {

        // The current page's extra views are collected in this fixed order: coins bundle, coin
        // item, SVIP, book recommendation, text link, ad flag, ad, remove-ad and pay hint. Each
        // chain re-reads the line from the page and yields a view only when both the line and its
        // view exist.
        val list = ArrayList<AdditionalTxtLineView>(0)
        pageLoader?.currentPage()?.run {
            val bundleView = rechargeCoinsBundleLine()?.run {
                bundleView()?.run {
                    rechargeCoinsBundleLine()?.bundleView()
                }
            }
            bundleView?.let {
                list.add(it)
            }

            val coinsView = rechargeCoinItemLine()?.run {
                itemView()?.run {
                    rechargeCoinItemLine()?.itemView()
                }
            }
            coinsView?.let {
                list.add(it)
            }

            val svipView = rechargeSvipLine()?.run {
                svipView()?.run {
                    rechargeSvipLine()?.svipView()
                }
            }
            svipView?.let {
                list.add(it)
            }

            val recommendView = bookRecommendLine()?.run {
                recommendView()?.run {
                    bookRecommendLine()?.recommendView()
                }
            }
            recommendView?.let {
                list.add(it)
            }

            val textLinkView = textLinkRecommendLine()?.run {
                textLinkView()?.run {
                    textLinkRecommendLine()?.textLinkView()
                }
            }
            textLinkView?.let {
                list.add(it)
            }


            val flagView = adFlagLine()?.run {
                flagView()?.run {
                    adFlagLine()?.flagView()
                }
            }
            flagView?.let {
                list.add(it)
            }

            val adView = adLine()?.run {
                adView()?.run {
                    adLine()?.adView()
                }
            }
            adView?.let {
                list.add(it)
            }

            val removeAdView = removeAdLine()?.run {
                removeAdView()?.run {
                    removeAdLine()?.removeAdView()
                }
            }
            removeAdView?.let {
                list.add(it)
            }

            val payHintView = payHintLine()?.run {
                payHintView()?.run {
                    payHintLine()?.payHintView()
                }
            }
            payHintView?.let {
                list.add(it)
            }
        }
        // With nothing to show the container hides and drops its children; otherwise it takes the
        // list and the loader refreshes.
        if (list.isEmpty()) {
            if (additionalViewContainer.visibility != View.INVISIBLE) {
                additionalViewContainer.visibility = View.INVISIBLE
            }

            if (additionalViewContainer.childCount > 0) {
                additionalViewContainer.removeAllViews()
            }
        } else {
            if (additionalViewContainer.visibility != View.VISIBLE) {
                additionalViewContainer.visibility = View.VISIBLE
            }
            additionalViewContainer.setViews(list)
            pageLoader?.refresh()
        }
    }

    fun clearAdditionalViews() {
        additionalViewContainer.clearViews()
    }

    fun updateAddToBookshelfButton() {
        // The add button shows only for a book not yet on the shelf.
        bottomPopView.addToBookshelfBtnVisible = !AppBizDataManager.isBookInBookshelf(bookId)
    }

    override fun afterSuperOnCreate(savedInstanceState: Bundle?) {
        super.afterSuperOnCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays when screenshots
        // are not allowed.
        if (!AppBizDataManager.isScreenshotAllowed()) {
            this@ReadBookActivity.window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
    }

    fun updateBookInfo(newInfo: ReadPageBookInfo) {
        // The old info is released before the swap; a blank name takes the intent's bookName, and
        // the buy-now close flag is carried over.
        bookInfo.release()
        bookInfo = newInfo
        if (bookInfo.name.isNullOrBlank()) {
            bookInfo.name = bookName
        }
        bookInfo.closeRechargeBuyNowInfoManual = closeRechargeBuyNow
    }

    fun updateBottomTaskView() {
        readingPushTask?.let {
            try {
                if (it.isShow) {
                    // With a footer ad, consent given and no pay line on the page, the bar sits
                    // footerAdHeight above the bottom, for example 150 px; otherwise it sits at 0.
                    val param = readBottomTaskGroupView.layoutParams as? ViewGroup.MarginLayoutParams
                    param?.let { marginParam ->
                        val line = pageLoader?.currentPage()?.payHintLine()
                        val hasPayLine = line != null
                        if (bookInfo.hasFooterAd() && GoogleUMPManager.canRequestAds && !hasPayLine) {
                            marginParam.bottomMargin = footerAdHeight
                        } else {
                            marginParam.bottomMargin = 0
                        }
                        readBottomTaskGroupView.layoutParams = marginParam
                    }
                    readBottomTaskGroupView.visibility = View.VISIBLE
                    readBottomTaskIconView.loadImage(
                        it.imgUrl, defId = R.drawable.read_bottom_task_icon
                    )
                    readBottomTaskNameView.text = it.title
                    readBottomTaskDescView.text = it.subTitle
                    readBottomTaskJoinBtn.text = it.btnName
                }
                else {
                    // A hidden task also drops its icon image.
                    readBottomTaskGroupView.visibility = View.GONE
                    readBottomTaskIconView.setImageDrawable(null)
                }
            }
            catch (e: Exception) {
            }
        }
    }

    /**
     * 更新沉浸式模式导航栏模式与颜色
     */
    fun updateSystemBarStyle() {
        // 设置底部导航栏背景颜色
        if (readBookControl.isNightMode) {
            mSystemBar.setNavigationBarColor(resources.getColor(R.color.read_night_theme_background))
            mSystemBar.setStatusBarTextColorDark(false)
            mSystemBar.setNavigationBarTextColorDark(false)
        } else {
            mSystemBar.setNavigationBarColor(Color.WHITE)
            mSystemBar.setStatusBarTextColorDark(true)
            mSystemBar.setNavigationBarTextColorDark(true)
        }

        // 沉浸式模式下根据 isAdShowing 决定是否显示状态栏
        if (readBookControl.isImmersiveMode) {
            if (isAdShowing) {
                mSystemBar.setStatusBarVisible(true)
            } else {
                mSystemBar.setStatusBarVisible(false)
            }
        } else {
            // 非沉浸式模式展示状态栏
            mSystemBar.setStatusBarVisible(true)
        }

        // 更新导航栏隐藏状态
        if (readBookControl.isNavigationBarHidden) {
            mSystemBar.setNavigationBarVisible(false)
        } else {
            mSystemBar.setNavigationBarVisible(true)
        }
    }

    lateinit var popView: FrameLayout

    /**
     * Shared reader settings from ReadBookDataManager; the theme, page mode, immersive and
     * volume-key options all come from it.
     */
    val readBookControl: ReadBookControl = ReadBookDataManager.getReadBookControl()

    private var fromExtParam = ""

    /**
     * Created on first use; released in onDestroy and exposed as watchAdTaskFreezeManager.
     */
    private val watchAdFreezeManager by lazy {
        WatchAdTaskFreezeManager()
    }

    /**
     * Each freeze tick writes the percent into the watch-ad pay hints of the previous, current and
     * next chapters.
     */
    private val mFreezePercentListener: (Float) -> Unit = { percent ->
        updateWatchAdTaskPercent(percent)
        // The freeze has run out: the task may be done again.
        if (percent <= 0f) {
            LiveEventBus.get<Unit>("showReadPageCoolingFinishedDialog").post(Unit)
        }
    }

    public override fun doOnCreated(savedInstanceState: Bundle?) {
        // A missing intent or a blank book id finishes the reader before any view is bound.
        if (intent == null) {
            finish()
            return
        }
        bookId =  intent.getStringExtra("bookId") ?: ""
        if (bookId.isBlank()) {
            finish()
            return
        }
        containerView = findViewById(android.R.id.content)
        activityRootContainer = findViewById(R.id.activityRootContainer)
        cursorLeftView = findViewById(R.id.cursorLeftView)
        cursorRightView = findViewById(R.id.cursorRightView)
        longPressPopView = findViewById(R.id.readLongPressPopView)
        popView = findViewById(R.id.popView)
        pageView = findViewById(R.id.pageView)
        additionalViewContainer = findViewById(R.id.attachPageViewContainer)
        countDownView = findViewById(R.id.targetedReadingCountDownView)
        footerAdGroupView = findViewById(R.id.footerAdGroupView)
        popBgView = findViewById(R.id.popBgView)
        topPopView = findViewById(R.id.topPopView)
        bottomPopView = findViewById(R.id.bottomPopView)
        settingsPopView = findViewById(R.id.readSettingsPopView)
        adjustMarginPopView = findViewById(R.id.readAdjustMarginPopView)
        footerAdDefaultView = findViewById(R.id.footerAdDefaultView)
        footerAdContainer = findViewById(R.id.footerAdContainer)
        pointSquareView = findViewById(R.id.pointSquareView)
        topToolBar = findViewById(R.id.topToolBar)
        bulkBuyPopupTipView = findViewById(R.id.toolbarBulkBuyPopupTipView)
        backBtn = findViewById(R.id.backBtn)
        bookDetailBtn = findViewById(R.id.bookDetailBtn)
        writeCommentBtn = findViewById(R.id.writeCommentBtn)
        refreshCacheBtn = findViewById(R.id.refreshCacheBtn)
        subscribeBtn = findViewById(R.id.subscribeBtn)
        bulkBuyBtn = findViewById(R.id.bulkBuyBtn)
        bulkBuyDiscountView = findViewById(R.id.bulkBuyDiscountView)
        bulkBuyIconView = findViewById(R.id.bulkBuyIconView)
        readBottomTaskGroupView = findViewById(R.id.readBottomTaskGroupView)
        readBottomTaskCloseBtn = findViewById(R.id.readBottomTaskCloseBtn)
        readBottomTaskJoinBtn = findViewById(R.id.readBottomTaskJoinBtn)
        readBottomTaskIconView = findViewById(R.id.readBottomTaskIconView)
        readBottomTaskNameView = findViewById(R.id.readBottomTaskNameView)
        readBottomTaskDescView = findViewById(R.id.readBottomTaskDescView)
        // The page keeps its text above the footer banner and the task bar while they show.
        activityRootContainer.viewTreeObserver.addOnGlobalLayoutListener {
            // The covered height is the largest overlap of a visible footer or task bar with the
            // page's bottom: page bottom 2000, footer top 1850 and task bar top 1700 give 300;
            // with neither visible it is 0.
            pageView.coveredBottom = listOf(footerAdGroupView, readBottomTaskGroupView)
                .filter { it.visibility == View.VISIBLE }.maxOfOrNull { pageView.bottom - it.top }?.coerceAtLeast(0) ?: 0
        }
        bookName = intent.getStringExtra("bookName") ?: ""
        // Negative indexes from the intent are clamped to 0 below.
        chapterIndex3 = intent.getIntExtra("chapterIndex", 0)
        chapterPageIndex = intent.getIntExtra("chapterPageIndex", 0)
        finishOnReturn = intent.getBooleanExtra("fromBookstore", false)
        if (chapterIndex3 < 0) {
            chapterIndex3 = 0
        }
        if (chapterPageIndex < 0) {
            chapterPageIndex = 0
        }
        // chapterIndex2 starts at the requested chapter.
        chapterIndex2 = chapterIndex3
        from = intent.getStringExtra("from") ?: ""
        fromExtParam = intent.getStringExtra("fromExtParam") ?: ""
        fromPush = "push" == from
        // Only a non-blank from is tracked.
        if (from.isNotBlank()) {
            val paramMap: MutableMap<String, String> = HashMap()
            paramMap["from"] = from
            paramMap["bookId"] = bookId
            SensorsDataHelper.track("reading", JSONObject(paramMap))
        }

        val isChangeBook = intent.getBooleanExtra("isChangeBook", false)
        showChangeBookToast(isChangeBook)

        appLangIdChanged = intent.getBooleanExtra("appLangIdChanged", false)

        bookTag = intent.getStringExtra("targetedCountDownDuration") ?: "0"

        ReadBookDataManager.getReadBookControl()
        activityRootContainer.setBackgroundDrawable(readBookControl.bgDrawable)
        // The timeout comes from the resource array at the saved index.
        screenTimeoutSeconds =
            resources.getIntArray(R.array.screen_time_out_value)[readBookControl.screenTimeOutIndex]

        watchAdFreezeManager.setFreezePercentListener(mFreezePercentListener)
        // Views are wired first, then the event and ViewModel observers, and only then do the
        // loads start.
        setupViews()
        observeLiveEvents()
        observeViewModel()
        // loadBookData runs before resetReadingState requests this book's chapter and info.
        viewModel.loadBookData()
        resetReadingState()
        if(appLangIdChanged) {
            LiveEventBus.get<Unit>("appLangIdChangedFromReadBook").post(Unit)
        }
        // 各种定时器
        Global.mainHandler.postDelayed(firstInstallFlagRunnable, 10_000)
        Global.mainHandler.postDelayed(firstInstallBonusFlagRunnable, 150_000)
    }

    /**
     * 刷新页面后，更新当前页付费提示行的消费项
     */
    fun updatePayHintCostKeys(costKeys: ArrayList<String>) {
        pageLoader?.invalidatePages()
        pageLoader?.currentPage()?.payHintLine()?.updateCostKeys(costKeys)
    }

    override fun finish() {
        // The check uses the chapter at chapterIndex3 but saves the current chapterId; preview
        // chapters, and chapters that are neither free nor zero-coin, are not saved.
        val currentChapter = bookInfo.getChapterByChapterIndex(chapterIndex3)
        if (currentChapter?.previewPage == null && (currentChapter?.isFree == true || currentChapter?.isCoinZero == true)) {
            AppBizDataManager.saveLastReadChapter(bookId, chapterId)
        }
        super.finish()
    }

    fun updateTargetedCountDown() {
        // Nothing happens while the page is not visible; recordReadTime in onResume calls this
        // again.
        if (!isPageVisible) {
            return
        }
        val task = readingTimeResult.specialTask
        // The countdown shows only when the result has a special task the user has not clicked; on
        // first show it is placed below the notch.
        if (task != null && !isCountDownRunning) {
            if (countDownView.visibility != View.VISIBLE) {
                (countDownView.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    topMargin = pageView.notchHeight
                    countDownView.layoutParams = this
                }
                countDownView.visibility = View.VISIBLE
            }
            // bookInfo is marked once and the page redrawn, so the loader can reflect the
            // countdown.
            if (!bookInfo.isCurrentTargetedCountDown) {
                bookInfo.isCurrentTargetedCountDown = true
                pageLoader?.refreshPage()
            }
            countDownView.setupData(task)
        } else {
            hideTargetedCountDown()
        }
    }

    /**
     * 更新看广告任务完成百分比
     */
    fun updateWatchAdTaskPercent(percent: Float) {
        //前一章
        run {
            // Each neighbour block writes the percent only when that page has a pay hint view and
            // its chapter's preview ad is a valid watch-ad task; previous and next are relative to
            // chapterIndex3.
            val currentPage = pageLoader?.getPrevChapterPage()
            val prevChapter = bookInfo.getChapterByChapterIndex(chapterIndex3 - 1)
            if (currentPage?.payHintLine()?.payHintView() == null || prevChapter == null) {
                return@run
            }
            //前一章不是看广告任务，退出
            if (prevChapter.previewPage?.previewAd?.isAdValid() != true || prevChapter.previewPage?.previewAd?.isWatchAdTaskType() != true) {
                return@run
            }
            currentPage?.payHintLine()?.setWatchAdTaskPercent(percent)
        }

        //后一章
        run {
            val currentPage = pageLoader?.getNextChapterPage()
            val nextChapter = bookInfo.getChapterByChapterIndex(chapterIndex3 + 1)
            if (currentPage?.payHintLine()?.payHintView() == null || nextChapter == null) {
                return@run
            }
            //后一章不是看广告任务，退出
            if (nextChapter.previewPage?.previewAd?.isAdValid() != true || nextChapter.previewPage?.previewAd?.isWatchAdTaskType() != true) {
                return@run
            }
            currentPage?.payHintLine()?.setWatchAdTaskPercent(percent)
        }

        //当前章
        pageLoader?.updateCurrentPage()
        // The current page is updated first, then passes the same checks.
        val curChapter = bookInfo.getChapterByChapterIndex(chapterIndex3)
        val currentPage = pageLoader?.currentPage()
        if (currentPage?.payHintLine()?.payHintView() == null || curChapter == null) {
            return
        }
        if (curChapter.previewPage?.previewAd?.isAdValid() != true || curChapter.previewPage?.previewAd?.isWatchAdTaskType() != true) {
            return
        }
        currentPage?.payHintLine()?.setWatchAdTaskPercent(percent)
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_read_book
    }

    fun freezeWatchAdTask(isFreeze: Boolean) {
        // false leaves the freeze untouched, and failures inside freeze are swallowed.
        if (isFreeze) {
            try {
                watchAdFreezeManager.freeze()
            } catch (e: Exception) {
            }
        }
    }

    fun reportReadingTimeNow(){
        // Unlike the page-change reports, this one passes true; the chapter durations follow.
        viewModel.reportReadingTime(bookInfo.id, chapterId, bookTag, true)
        reportReadingData()
    }

    private var readStateFlag = false

    /**
     * Created in onResume when null; unregister() nulls it again, so each resume after a pause
     * registers a fresh receiver.
     */
    private var timeAndBatteryReceiver: TimeAndBatteryInfoReceiver? = null


    override fun initSystemBar() {
        // Failures while setting up the bars are printed and the activity carries on.
        try {
            // 沉浸式设置
            mSystemBar.startImmersiveMode()
            activityRootContainer.doOnApplyWindowInsets { compat, padding, margin ->
                applyWindowInsets(compat, padding, margin)
            }
            updateSystemBarStyle()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**隐藏目标点倒计时*/
    fun hideTargetedCountDown() {
        // The view resets and the loader clears its countdown only on an actual change.
        if (countDownView.visibility != View.GONE) {
            countDownView.visibility = View.GONE
            countDownView.reset()
        }

        if (bookInfo.isCurrentTargetedCountDown) {
            bookInfo.isCurrentTargetedCountDown = false
            pageLoader?.clearTargetedCountDown()
        }

    }

    /**清空打包购买信息*/
    fun clearBulkBuyInfo() {
        chapterDiscountInfo = null
        bulkBuyAllInfo = null
    }

    /**
     * 隐藏阅读界面的全部视图
     */
    fun hideReadViews() {
        // Also ends isAdShowing, so immersive mode hides the status bar again.
        isAdShowing = false
        popView.visibility = View.INVISIBLE
        topPopView.visibility = View.INVISIBLE
        bottomPopView.visibility = View.INVISIBLE
        settingsPopView.visibility = View.INVISIBLE
        adjustMarginPopView.visibility = View.INVISIBLE
    }

    /**
     * 记录上次阅读时间
     */
    fun recordReadTime() {
        val currentTime = System.currentTimeMillis()
        // onResume records the time; onStop sets it to 0.
        viewModel.setLastReadTime(currentTime)
        this.updateTargetedCountDown()
    }

    /**
     * 按 [screenTimeoutSeconds] 定时切换屏幕常亮状态
     * 当 [screenTimeoutSeconds] < 0 时保持常亮
     */
    fun scheduleScreenTimeout() {
        if (screenTimeoutSeconds < 0) {
            this.setKeepScreenOn(true)
            return
        }
        // The offset is subtracted in milliseconds, so screenTimeoutSeconds = 30 with an offset of
        // 5000 gives a delay of 25000 ms. A zero or negative delay turns keep-screen-on off at
        // once and posts nothing.
        val delay = screenTimeoutSeconds*1000L - SystemUtil.getTimeOffset(this)
        if (delay > 0) {
            handler.apply {
                // The pending runnable is removed first, so each onResume restarts the countdown
                // instead of adding a second one.
                removeCallbacks(screenTimeoutRunnable)
                this@ReadBookActivity.setKeepScreenOn(true)
                postDelayed(screenTimeoutRunnable, delay)
            }
        } else {
            this.setKeepScreenOn(false)
        }
    }

    /**
     * 获取最后一个免费章节的序号
     */
    fun getFreeChapterIndex(): Int {
        var freeChapterIndex = 0
        // The last free chapter in list order wins, 0 when there is none: free chapters 0, 1 and 2
        // before paid ones give 2.
        bookInfo.getReadPageChapterInfoList().forEach {
            if (it.chapter.isFreeChapter) {
                freeChapterIndex = it.chapterIndex
            }
        }
        return freeChapterIndex
    }

    /**
     * 获取阅读控件的宽度
     */
    fun getViewWidth(): Int {
        val display = windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        val width = footerAdGroupView.width
        // Before layout the group's width is 0, and the display width is used.
        return if (width == 0) {
            metrics.widthPixels
        } else {
            width
        }
    }

    /**
     * 显示应用评分弹窗，已显示时不重复弹出
     */
    fun showAppRatingDialog(appRatingPage: AppRatingPage?) {
        // The pending flag clears even when nothing is shown; an existing rating dialog blocks a
        // second one.
        appRatingPending = false
        if (appRatingPage != null && appRatingPage.isShow) {
            val ratingFragment = supportFragmentManager.fragments.firstOrNull { it is AppRatingDialogFragment }
            if (ratingFragment == null) {
                AppRatingDialogFragment.newInstance(appRatingPage, true)
                    .show(supportFragmentManager, "appRatingDialogFragment")
            }
        }
    }

    /**
     * 显示整本购买弹窗
     */
    fun showBuyFullBookDialog(chapterIndex: Int) {
        // The dialog is created once; a dialog already showing, or an unknown chapter, stops here.
        if (buyFullBookDialog == null) {
            buyFullBookDialog = BuyFullBookDialog(this, true)
        }
        if (buyFullBookDialog?.isShowing == true) {
            return
        }
        val chapterInfo = bookInfo.getChapterByChapterIndex(chapterIndex) ?: return
        // Names and cover fall back to empty strings before bookBasicInfo arrives.
        val fullBook = FullBook(
            bookId,
            bookBasicInfo?.bookName ?: "",
            bookBasicInfo?.authorName ?: "",
            bookBasicInfo?.imgUrl ?: "",
            bookInfo.fullPrice,
            chapterInfo.chapter,
            chapterIndex
        )
        buyFullBookDialog?.let { dialog ->
            dialog.show()
            // Listeners are set again on every show; cancelling tells the loader the buy was
            // cancelled.
            dialog.setOnCancelListener { pageLoader?.onBuyCanceled() }
            dialog.setFullBook(fullBook)
            dialog.setOnBuyFullBookListener(object : BuyFullBookDialog.OnBuyFullBookListener {
                override fun onRecharge() {
                    PayBizManager.openRechargeShop(this@ReadBookActivity)
                }

                override fun onBuy() {
                    // The loading dialog shows before the purchase request starts.
                    showLoadingDialog()
                    viewModel.buyFullBook(fullBook)
                }
            })
        }
    }

    /**
     * 显示章节解锁过期提示
     * 章节通过看广告或免费币解锁，现已过期
     */
    private fun showChapterExpiredTip(localPurchasedChapterInfo: LocalPurchasedChapterInfo) {
        // Types 0 and 1 each pick their own text with the expiry days; any other type leaves it
        // empty and shows nothing.
        val tipText = if (localPurchasedChapterInfo.unlockType == 0) {
            AppBizUtils.formatExpireTip(
                this, R.string.chapter_expired_by_watch_ad, localPurchasedChapterInfo.unlockExpireDays
            )
        } else if (localPurchasedChapterInfo.unlockType == 1) {
            AppBizUtils.formatExpireTip(
                this, R.string.chapter_expired_by_free_coin, localPurchasedChapterInfo.unlockExpireDays
            )
        } else {
            ""
        }
        if (!tipText.isNullOrBlank()) {
            val dialog = CommonTipDialog(this, readBookControl.dialogStyle)
            dialog.setOnConfirmListener { dialog.dismiss() }
            dialog.setOnDismissListener { onDialogDismiss(it) }
            dialog.show()
            dialog.setTitle(R.string.chapter_expired)
            dialog.setMessage(tipText)
            dialog.setConfirmText(R.string.chapter_expired_i_know)
        }
    }

    /**
     *第一个滑动动画
     */
    private fun getSlideUpInAnimation(): Animation = popBottomInAnimationLazy.value

    /**
     *第二个滑动动画
     */
    private fun getSlideDownOutAnimation(): Animation = popBottomOutAnimationLazy.value

    /**
     *顶部菜单滑入动画
     */
    fun getPopTopInAnimation(): Animation = popTopInAnimationLazy.value

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 398766 refreshes the shared read data; 398767 reloads chapterIndex3 with false.
        when (requestCode) {
            398766 -> ReadBookDataManager.refreshReadData()
            398767 -> viewModel.loadBookChapter(bookId, chapterIndex3, false)
        }
    }

    @SensorsDataInstrumented
    override fun onClick(v: View) {
        val id = v.id
        // Closing clears the task, so later updateBottomTaskView calls leave the bar alone until a
        // new task arrives.
        if (id == R.id.readBottomTaskCloseBtn) {
            readingPushTask = null
            readBottomTaskGroupView.visibility = View.INVISIBLE
        } else if (id == R.id.readBottomTaskJoinBtn) {
            val task = readingPushTask
            // Join acts only for taskId 0 with a non-blank action, and then hides the bar.
            if (task != null && task.taskId == 0) {
                val ndAction = task.ndAction
                if (!ndAction.isNullOrBlank()) {
                    NdActionUtil.openAction(
                        this, task.ndAction,
                        LocalNdActionExtraParams(bookId = bookId, fromReadPage = true)
                    )
                    readBottomTaskGroupView.visibility = View.GONE
                }
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    override fun onDestroy() {
        // Timers, the banner, the receiver, the loader and the freeze manager are released before
        // super.onDestroy.
        Global.mainHandler.removeCallbacks(firstInstallBonusFlagRunnable)
        Global.mainHandler.removeCallbacks(firstInstallFlagRunnable)
        AppBizDataManager.onReadPageClosed()
        // A reader that finished at once, before binding its views, has none to clean up.
        if (::pointSquareView.isInitialized) pointSquareView.cancelAnimation()
        adView?.let { AdManager.destroyAdView(it) }
        adView = null
        timeAndBatteryReceiver?.unregister()
        pageLoader?.destroy()
        pageLoader = null
        actionUrl = ""
        watchAdFreezeManager.release()
        BookChapterManager.clearBookCache(bookId)
        if (::countDownView.isInitialized) countDownView.reset()
        handler.removeCallbacks(screenTimeoutRunnable)
        viewModel.releaseResources()
        LiveEventBus.get<Any>("bookstoreRealtimeRefresh").post(Unit)
        super.onDestroy()

        // 保存最近阅读记录
        if (bookBasicInfo != null && bookId.isNotBlank() && bookName.isNotBlank() && chapterName.isNotBlank()) {
            // The recent-read entry is saved only once the book info arrived and the book id, name
            // and chapter name are all non-blank.
            ReadBookDataManager.addRecentRead(
                LocalRecentReadInfo(
                    bookId,
                    bookName,
                    bookBasicInfo?.imgUrl ?: "",
                    chapterIndex3,
                    chapterName,
                    chapterPageIndex
                )
            )
        }
        runCatching { loadJob?.cancel() }
        // On a first-install run, the first read is reported once.
        if (CDConfigs.isFirstInstallRun()) {
            val manager = AppBizDataManager
            if (!manager.isFirstReadReported()) {
                manager.setFirstReadReported(true)
                manager.reportFirstRead()
            }
        }
        AppBizDataManager.scheduleRefresh()
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // 监听菜单键
        return when (keyCode) {
            // Back and menu keys are always consumed; with the menu open they close it.
            KeyEvent.KEYCODE_BACK -> {
                if (popView.visibility == View.VISIBLE) {
                    hideOverlayViews()
                } else {
                    handleBackPressed()
                }
                true
            }

            KeyEvent.KEYCODE_MENU -> {
                if (popView.visibility == View.VISIBLE) {
                    hideOverlayViews()
                } else {
                    showMenu()
                }
                true
            }

            else -> {
                // Any other key goes to the default handling while the menu is open.
                if (popView.visibility == View.VISIBLE) {
                    return super.onKeyDown(keyCode, event)
                }

                // Volume keys turn pages only when that setting is on; space always turns forward.
                return if (readBookControl.isVolumeKeyPagingEnabled && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    //音量键向下
                    pageLoader?.nextPage()
                    true
                } else if (readBookControl.isVolumeKeyPagingEnabled && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    //音量键向上
                    pageLoader?.prevPage()
                    true
                } else if (keyCode == KeyEvent.KEYCODE_SPACE) { //空格键
                    pageLoader?.nextPage()
                    true
                } else super.onKeyDown(keyCode, event)
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        /**
         * 同一本书且同一章节：忽略
         * 不同图书：重置阅读状态
         * 同一本书不同章节：直接加载目标章节
         */
        val bookId = intent.getStringExtra("bookId")
        // A blank book id is ignored.
        if (bookId.isNullOrBlank()) return

        val isSameBook = this.bookId == bookId
        var bookName = intent.getStringExtra("bookName") ?: ""
        val chapterIndex = intent.getIntExtra("chapterIndex", 0)

        val sendId = intent.getStringExtra("sendId") ?: ""
        // The send id is passed on together with this activity's hash code.
        CDConfigs.trySetSendId(sendId, this.hashCode().toString())
        // The same book and chapter is ignored even when the page differs.
        val isSameChapter = chapterIndex == this.chapterIndex3
        if (isSameBook && isSameChapter) {
            return
        }
        if (!isSameBook) {
            // For a new book, reading time and durations are flushed under the old ids before they
            // change.
            this.viewModel.reportReadingTime(bookInfo.id, chapterId, bookTag, true)
            reportReadingData()

            /*
                初次进入阅读页不上报
             */
            val isAddedToShelf = AppBizDataManager.isBookInBookshelf(this.bookId)
            if (this.bookId.isNotEmpty()
                &&
                isAddedToShelf
            ) {
                ReadBizReportManager.reportOpenBook(bookId)
            }
            isBookReady = false
        }
        // 同一本书且未传书名时沿用之前的书名
        bookName = if (isSameBook && bookName.isBlank()) this.bookName else bookName

        this.bookId = bookId
        this.bookName = bookName
        this.chapterIndex3 = chapterIndex
        this.chapterPageIndex = intent.getIntExtra("chapterPageIndex", 0)
        // Chapter id and name stay empty until the next chapter switch.
        this.chapterId = ""
        this.chapterName = ""

        if (!isSameBook) {
            // Only a new book resets chapterIndex2; the same book keeps the furthest chapter
            // loaded so far.
            this.chapterIndex2 = this.chapterIndex3
        }


        this.from = intent.getStringExtra("from") ?: ""
        this.fromExtParam = intent.getStringExtra("fromExtParam") ?: ""
        fromPush = from == "push"
        showChangeBookToast(intent.getBooleanExtra("isChangeBook", false))


        // 关闭购全本弹窗
        this.buyFullBookDialog?.dismiss()

        // 1、同书籍不同章节，直接加载
        if (isSameBook) {
            // The same book only reloads the requested chapter, with false, as onActivityResult
            // does.
            this.viewModel.loadBookChapter(
                this.bookId, this.chapterIndex3, false
            )
        } else {
            // 2、不同书籍

            this.isChapterLoaded = false

            // bookTag comes from the new intent.
            this.bookTag =
                intent.getStringExtra("targetedCountDownDuration") ?: "0"

            this.isCountDownRunning = false
            hideTargetedCountDown()


            // resetReadingState then requests the new book from chapterIndex2.
            this.resetReadingState()
        }
    }

    override fun onPause() {
        super.onPause()
        // Visibility drops first, so countdown updates stop while paused.
        this.isPageVisible = false

        adView?.let {
            AdManager.pauseAd(it)
        }

        // 反注册 receiver
        this.timeAndBatteryReceiver?.unregister()
        // 定时任务剩余时间
        this.reportReadingTimeNow()

        // 上报阅读时长
        val isAddedToShelf = AppBizDataManager.isBookInBookshelf(this.bookId)
        // Books on the shelf also report the open on pause.
        if (this.bookId.isNotEmpty()
            &&
            isAddedToShelf
        ) {
            ReadBizReportManager.reportOpenBook(this.bookId)
        }

    }

    override fun onResume() {
        super.onResume()
        this.isPageVisible = true

        adView?.let {
            AdManager.resumeAd(it)
        }

        this.updateThemeViews()

        this.updateAddToBookshelfButton()

        // 注册 receiver
        if (this.timeAndBatteryReceiver == null) {
            // The receiver is registered again because onPause unregistered and cleared it.
            this.timeAndBatteryReceiver = TimeAndBatteryInfoReceiver().also { it.register() }
        }

        // 定时任务
        this.scheduleScreenTimeout()

        val pageLoader = this.pageLoader

        // 横竖屏变化后重新排版
        if (pageLoader != null && !(pageLoader.isLayoutValid(SystemUtil.isPortrait(this)))) {
            pageLoader.relayout()
        }

        this.recordReadTime()

        this.postPreloadRewardedAd()

        // A pending H5 recharge left from a payment page starts here, behind the progress dialog.
        resumePendingH5Recharge()
    }

    override fun onStop() {
        super.onStop()

        // 重置阅读时长
        viewModel.setLastReadTime(0L)
    }

    /**
     * The selection handles drag the selection; any other view gets the page's touch handling.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean =
        if (v === cursorLeftView || v === cursorRightView) onCursorTouch(v, event) else onPageTouch(event)

    private fun onCursorTouch(v: View, event: MotionEvent): Boolean {
        // Always returns true, so the cursor keeps receiving the rest of the gesture.
        when (v.id) {
            R.id.cursorLeftView, R.id.cursorRightView -> {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastTouchX = event.rawX.toInt()
                        lastTouchY = event.rawY.toInt()
                        longPressPopView.visibility = View.INVISIBLE
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // The cursor moves by the finger's change since the last event: from (500,
                        // 900) to (512, 896) shifts it by 12 and -4.
                        val dx = event.rawX.toInt() - this.lastTouchX
                        val dy = event.rawY.toInt() - this.lastTouchY

                        val left: Int = v.left + dx
                        val bottom: Int = v.bottom + dy
                        val right: Int = v.right + dx
                        val top: Int = v.top + dy
                        v.layout(left, top, right, bottom)

                        this.lastTouchX = event.rawX.toInt()
                        this.lastTouchY = event.rawY.toInt()
                        v.postInvalidate()

                        // 重新设置选择区域
                        pageView.selectMode = PageView.SelectMode.SelectMoveForward
                        val cursorHeight = cursorLeftView.height
                        val cursorWidth = cursorLeftView.width
                        // The selection end is read one cursor width beside and one cursor height
                        // above the finger: with a 40 by 60 cursor and the finger at (512, 896),
                        // the left cursor reads the character at (552, 836) and the right one at
                        // (472, 836).
                        if (v.id == R.id.cursorLeftView) {
                            pageView.setFirstSelectTxtChar(
                                pageView.txtCharAt(
                                    lastTouchX + cursorWidth,
                                    lastTouchY - cursorHeight
                                )
                            )
                        } else {
                            pageView.setLastSelectTxtChar(
                                pageView.txtCharAt(
                                    lastTouchX - cursorWidth,
                                    lastTouchY - cursorHeight
                                )
                            )
                        }
                        pageView.invalidate()
                    }

                    // Lifting the finger places the copy popup beside the left cursor.
                    MotionEvent.ACTION_UP -> positionLongPressPopView()
                }
            }
        }
        return true
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bar style is reapplied whenever the window regains focus.
        if (hasFocus) {
            updateSystemBarStyle()
        }
    }

    private fun getPopTopOutAnimation(): Animation {
        return popTopOutAnimationLazy.value
    }

    /**
     * 换书提示，5 秒后自动移除
     */
    private fun showChangeBookToast(isChangeBook: Boolean) {
        // Only a change-book open shows the toast.
        if (!isChangeBook) {
            return
        }
        val context = this
        val activity = this

        val view = LayoutInflater.from(context)
            .inflate(R.layout.read_page_is_change_book_toast_view, null)

        val closeBtn = view.findViewById<ImageView>(R.id.closeBtn)
        val tipView = view.findViewById<TextView>(R.id.tipView)
        // Colors and drawables follow the night setting.
        if (readBookControl.isNightMode) {
            closeBtn.setImageResource(R.drawable.read_page_is_change_book_toast_close_night)
            tipView.setBackgroundResource(R.drawable.read_page_is_change_book_toast_night_bg)
            tipView.setTextColor(Color.parseColor("#cccccc"))
        } else {
            closeBtn.setImageResource(R.drawable.read_page_is_change_book_toast_close)
            tipView.setBackgroundResource(R.drawable.read_page_is_change_book_toast_bg)
            tipView.setTextColor(Color.parseColor("#555555"))
        }
        closeBtn.setOnClickListener { v ->
            onRemoveViewClick(
                activity,
                view,
                v
            )
        }
        // 创建一个FrameLayout.LayoutParams以便设置布局参数
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // The toast sits at the bottom center of the content view; the close button removes it
        // early, and it is removed after 5 s in any case.
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        containerView.addView(view, params)

        activity.containerView.postDelayed(Runnable {
            removeContainerChild(
                activity,
                view
            )
        }, 5000)
    }

    fun buildRecentReadPush(): PushMessage? {
        val bookName = this.bookName
        val chapterName = this.chapterName
        // Both names are needed; otherwise, or if building fails, null is returned.
        if (bookName.isNotBlank() && chapterName.isNotBlank()) {
            try {
                val bookCoverUrl = bookBasicInfo?.imgUrl ?: ""
                val promptText = resources.getString(R.string.bookstore_recent_read_continue)
                // For book 123 at chapter 4, page 2, the action reads
                // bookid=123&chapterindex=4&pageindex=2.
                val action = String.format(
                    "ndaction:readonline(bookid=%s&chapterindex=%s&pageindex=%s)",
                    bookId,
                    chapterIndex3,
                    chapterPageIndex
                )

                return PushMessage(
                    "999998",
                    title = bookName,
                    content = chapterName,
                    action = action,
                    imgUrl = bookCoverUrl,
                    buttonText = promptText,
                    isLocal = true
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return null
    }

    val watchAdTaskFreezeManager: WatchAdTaskFreezeManager
        get() {
            return watchAdFreezeManager
        }

    private fun showLoadingDialog() {
        // Only one of the two dialogs shows at a time.
        progressDialog.dismiss()
        loadingDialog.show()
    }

    fun showReadGetPointTaskDialog() {
        val task = readingTimeResult.readGetPointTask

        if (task != null) {
            // An open get-point dialog takes the new task instead of a second dialog; a null task
            // shows nothing.
            val fragment =
                supportFragmentManager.fragments.find { it is ReportReadingTimeGetPointFragment }
            if (fragment == null) {
                ReportReadingTimeGetPointFragment.newInstance(task)
                    .show(supportFragmentManager, "reportReadingTimeGetPointFragment")
            } else {
                val dialogFragment = fragment as ReportReadingTimeGetPointFragment
                dialogFragment.setTask(task)
            }
        }
    }

    /**
     * 处理主题关系的view
     */
    fun updateThemeViews() {
        // The bars and extra views follow the theme first; the point square and countdown are
        // refreshed only if visible.
        updateSystemBarStyle()
        additionalViewContainer.updateTheme()
        if (readBookControl.isNightMode) {
            topToolBar.setBackgroundResource(R.color.night_theme_bg_color)
            // 顶部快抢
            bulkBuyPopupTipView.setBackgroundResource(R.drawable.read_book_toolbar_bulk_buy_popup_tip_night_bg)
            bulkBuyPopupTipView.setTextColor(Color.parseColor("#cccccc"))
            // 顶部返回icon
            backBtn.setImageResource(R.drawable.toolbar_light_back_btn)
            // 顶部折扣
            bulkBuyDiscountView.setBackgroundResource(R.drawable.read_page_toolbar_bulk_buy_tip_night_bg)
            bulkBuyDiscountView.setTextColor(Color.parseColor("#c3aead"))
            // 图标默认样式
            footerAdDefaultView.setBackgroundResource(R.drawable.read_book_footer_ad_default_night_icon)
        } else {
            topToolBar.setBackgroundResource(R.color.colorPrimary)
            // 顶部快抢
            bulkBuyPopupTipView.setBackgroundResource(R.drawable.read_book_toolbar_bulk_buy_popup_tip_bg)
            bulkBuyPopupTipView.setTextColor(Color.parseColor("#fff9f9"))
            // 顶部返回icon
            backBtn.setImageResource(R.drawable.toolbar_back_btn)
            // 顶部折扣
            bulkBuyDiscountView.setBackgroundResource(R.drawable.read_page_toolbar_bulk_buy_tip_bg)
            bulkBuyDiscountView.setTextColor(resources.getColor(R.color.white))
            // 图标默认样式
            footerAdDefaultView.setBackgroundResource(R.drawable.read_book_footer_ad_default_icon)
        }
        updatePointSquareAnimation(pointSquareView.visibility == View.VISIBLE)
        if (countDownView.visibility == View.VISIBLE) {
            countDownView.refreshTheme()
        }
    }

    /**
     * 显示返回等按钮
     */
    fun showMenu() {
        // isAdShowing is set before the animations, so the status bar shows in immersive mode
        // while the menu is up.
        isAdShowing = true
        popView.visibility = View.VISIBLE
        topPopView.visibility = View.VISIBLE
        topPopView.startAnimation(getPopTopInAnimation())
        bottomPopView.visibility = View.VISIBLE
        bottomPopView.startAnimation(getSlideUpInAnimation())
        // The position when the menu opened is kept for the back-to-previous-page button.
        currentChapterIndex = pageLoader?.getCurrentChapterPos()?:-1
        lastPageIndex = pageLoader?.getCurrentPagePos()?:-1
    }

    /**
     * 退出阅读：按情况弹出返奖充值推荐或返奖推荐弹窗，否则执行退出跳转并关闭页面
     */
    fun exitReader() {
        // closeLink falls back to an empty string before bookBasicInfo arrives.
        val closeLink = bookBasicInfo?.closeLink ?:""

        // The chapter checked is chapterIndex, the last free chapter, not necessarily the one on
        // screen.
        val chapterByChapterIndex = bookInfo.getChapterByChapterIndex(chapterIndex)
        // A preview chapter with isAdPreloaded set finishes at once, reporting exit type 0.
        if (chapterByChapterIndex?.previewPage!=null && isAdPreloaded){// 付费章节前导页
            ReadBizReportManager.reportReadExit(bookId, 0)

            finish()
            return

        }
        val returnReadRechargeRecommendState = viewModel.rechargeRecommendPage
        // For a preview chapter with too few coins and an effective recommendation, the first
        // offer present wins: coins bundle, then coin item, then SVIP, then VIP; each reports exit
        // type 2 and leaves the reader open under the dialog.
        if(chapterByChapterIndex?.previewPage!=null  // 付费章节前导页
            && !chapterByChapterIndex.previewPage!!.isMoneyEnough
            && returnReadRechargeRecommendState?.isShow == true
            && returnReadRechargeRecommendState.info!=null
            && returnReadRechargeRecommendState.info!!.isEffective
        ) {
             if (returnReadRechargeRecommendState.info!!.cardInfo !=null) {
                 ReturnReadRechargeRecommendCoinsBundleFragment.newInstance(
                     bookId,
                     returnReadRechargeRecommendState.info!!,
                     closeLink,
                     actionUrl
                 ).
                 show(
                     supportFragmentManager,
                     "returnReadRechargeRecommendCoinsBundleFragment"
                 )
                 ReadBizReportManager.reportReadExit(
                     bookId
                     ,  2
                 )
                 return
             }
            if (returnReadRechargeRecommendState.info!!.coinShopItem !=null) {

                ReturnReadRechargeRecommendCoinItemFragment.newInstance(
                    bookId,
                    returnReadRechargeRecommendState.info!!,
                    closeLink,
                    actionUrl
                ).
                show(
                    supportFragmentManager,
                    "returnReadRechargeRecommendCoinItemFragment"
                )
                ReadBizReportManager.reportReadExit(
                    bookId
                    , 2
                )
                return
            }
            if (returnReadRechargeRecommendState.info!!.svipItem !=null) {
                ReturnReadRechargeRecommendSVIPFragment.newInstance(
                    bookId,
                    returnReadRechargeRecommendState.info!!,
                    closeLink,
                    actionUrl
                ).
                show(
                    supportFragmentManager,
                    "returnReadRechargeRecommendSVIPFragment"
                )
                ReadBizReportManager.reportReadExit(
                    bookId
                    , 2
                )
                return
            }
            if (returnReadRechargeRecommendState.info!!.vipItem !=null) {
                ReturnReadRechargeRecommendVIPFragment.newInstance(
                    bookId,
                    returnReadRechargeRecommendState.info!!,
                    closeLink,
                    actionUrl
                ).
                show(
                    supportFragmentManager,
                    "returnReadRechargeRecommendVIPFragment"
                )
                ReadBizReportManager.reportReadExit(
                    bookId,
                    2
                )
                return
            }
        }
        // Without a recommendation dialog, exit type 1 is reported for a preview chapter with too
        // few coins and 0 otherwise.
        if (chapterByChapterIndex?.previewPage!=null  // 付费章节前导页
            && !chapterByChapterIndex.previewPage!!.isMoneyEnough
        ) {
            ReadBizReportManager.reportReadExit(bookId, 1)
        }
        else{
            ReadBizReportManager.reportReadExit(bookId, 0)
        }
        // readingTimeResult starts empty, so before the first reading-time report there is no
        // recommendation to show.
        val returnReadRecommend = readingTimeResult.returnReadRecommend
        // Outside preview chapters a return-read recommendation shows its dialog, unless the
        // reader came from the bookstore, which finishes instead.
        if (returnReadRecommend != null && returnReadRecommend.isShow
            &&  chapterByChapterIndex?.previewPage==null){// 返奖推荐需显示 且 不是前导
            if(finishOnReturn){
                finish()
                return
            }else{
                // 启动返奖推荐书籍弹窗
                ReturnReadRecommendFragment.newInstance(
                    bookId,
                    chapterId,
                    returnReadRecommend.showType,
                    returnReadRecommend.hasRewardList,
                    closeLink,
                    actionUrl
                ) .show(supportFragmentManager,"returnReadRecommendFragment")
                return
            }
        }
        // An invite link opens on exit; otherwise a non-blank close link starts MainActivity when
        // it is not already open. Both paths finish the reader.
        if (actionUrl!=null && actionUrl.isNotBlank()) {
            AppBizUtils.setMainActivityOpened()
            NdActionUtil.openAction(
                this,
                actionUrl,
                LocalNdActionExtraParams(isReplaceMsg = true)
            )
        }else{
            val appBizUtils = AppBizUtils
            val mainActivityIsOpen = appBizUtils.isMainActivityOpen()
            if (closeLink.isNotBlank() && !mainActivityIsOpen){
                MainActivity.start(this)
                appBizUtils.setMainActivityOpened()
            }
        }
        finish()
    }


    fun resumePendingH5Recharge() {// 再去充值
        // The item is cleared whether or not one was pending, so a recharge resumes once.
        h5RechargeRequest?.let { item ->
            // 显示进度条对话框
            showProgressDialog()
            viewModel.startRecharge(
                item.payCustomData, false
                , item.rechargeTarget, item.rechargeExtParam
            )
        }
        h5RechargeRequest = null
    }

    fun showProgressDialog() {
        loadingDialog.dismiss()
        progressDialog.show()
    }

    /**
     * 更新广告容器
     */
    fun updateFooterAd() {
        // 查看用户授权
        val googleUMPAuthorization = GoogleUMPManager.canRequestAds
        // Without consent the container hides and nothing else changes.
        if (!googleUMPAuthorization) {
            // 未授权时隐藏广告容器
            if (footerAdContainer.visibility != View.GONE) {
                footerAdContainer.visibility = View.GONE
            }
            return
        }

        try {
            val lastChapterOfUnlockRange =
                pageLoader?.currentPage()?.payHintLine()
            val freeConditionData = lastChapterOfUnlockRange != null

            // The banner shows only for books with a footer ad whose current page has no pay line,
            // and the task bar's margin moves with it.
            if (bookInfo.hasFooterAd() && !freeConditionData
            ) {
                val defaultHeight = footerAdHeight
                // 广告容器显示
                if (footerAdContainer.visibility != View.VISIBLE) {
                    footerAdContainer.visibility = View.VISIBLE
                }
                // 底部栏高度
                if (readBottomTaskGroupView.visibility == View.VISIBLE) {
                    val bottomToolbarLayoutParams = readBottomTaskGroupView.layoutParams
                    if (bottomToolbarLayoutParams is ViewGroup.MarginLayoutParams) {
                        bottomToolbarLayoutParams.bottomMargin = defaultHeight
                        readBottomTaskGroupView.layoutParams = bottomToolbarLayoutParams
                    }
                }
                if (!footerAdPending) {
                    footerAdPending = true
                }
            } else {
                // 广告容器隐藏
                if (footerAdContainer.visibility != View.GONE) {
                    footerAdContainer.visibility = View.GONE
                }
                // 底部栏高度
                if (readBottomTaskGroupView.visibility == View.VISIBLE) {
                    val bottomToolBarLayoutParams = readBottomTaskGroupView.layoutParams
                    if (bottomToolBarLayoutParams is ViewGroup.MarginLayoutParams) {
                        bottomToolBarLayoutParams.bottomMargin = 0
                        readBottomTaskGroupView.layoutParams = bottomToolBarLayoutParams
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }

    fun positionLongPressPopView() {
        longPressPopView.visibility = View.VISIBLE
        val winDecorView = window.decorView
        val decorViewWidth = winDecorView.width
        // If the popup would pass the window's right edge, it goes left of the cursor. Example:
        // width 1080, cursor x 900, popup width 300 gives 1200 > 1080, so x = 900 - 300 = 600.
        if(cursorLeftView.x+longPressPopView.width> decorViewWidth){
            longPressPopView.x = cursorLeftView.x-longPressPopView.width
        }else{
            longPressPopView.x = cursorLeftView.x+cursorLeftView.width
        }
        // The popup sits above the cursor with a 10px gap, shifted up by the top offset in px.
        // Example: cursor y 300, offset 50, height 200 gives 40, so y = 40. With cursor y 200 the
        // result is -60, so y falls back to 150 with no gap.
        if (cursorLeftView.y -
            DisplayUtil.dpToPx(this, readBookControl.topOffset.toInt())
            - longPressPopView.height
            - 10f < 0) {
            longPressPopView.y = cursorLeftView.y -
                    DisplayUtil.dpToPx(
                        this,
                        readBookControl.topOffset.toInt()
                    )
        } else {
            longPressPopView.y = cursorLeftView.y -
                    DisplayUtil.dpToPx(
                        this,
                        readBookControl.topOffset.toInt()
                    ) -
                    longPressPopView.height - 10f
        }
    }

    private var openBookRequestId = 1

    private var targetedCountDownDuration = ""

    private var fromBookstore: Boolean = false

    private fun onPageTouch(event: MotionEvent): Boolean {

        // Touches arrive in view coordinates.
        val x = event.x
        val y = event.y
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (readBookControl.isScrollMode) {
                    handleActionDownForScrollMode(x, y)
                } else {
                    handleActionDownForPageMode(x, y)
                }
                true
            }

            MotionEvent.ACTION_MOVE -> {
                // A move counts once x leaves startX by more than 5 px: from 100, x 106 counts and
                // 104 does not. isFlip then stays true until the finger lifts.
                readBookControl.isTouchMove = abs(readBookControl.startX - x) > 5
                if (readBookControl.isTouchMove) {
                    readBookControl.isFlip = true
                }
                if (readBookControl.isFlip) {
                    readBookControl.onScroll(readBookControl.startTouchPoint, event)
                }
                true
            }

            MotionEvent.ACTION_UP -> {
                readBookControl.isFlip = false
                // 在调用停止滚动前 需要先记录拖拽状态
                val isDragging = readBookControl.isDragging
                // Outside the scroll-mode setting, a lift inside menuRect toggles the menu and any
                // lift elsewhere closes an open menu; both stop scrolling and end the gesture.
                if (!readBookControl.defaultReadSetting.isScrollModeStatus) {
                    if (x in readBookControl.menuRect.left..readBookControl.menuRect.right && y in readBookControl.menuRect.top..readBookControl.menuRect.bottom) {
                        readBookControl.stopScroll()
                        readBookControl.readMenuVisibility = !readBookControl.readMenuVisibility
                        return true
                    } else {
                        if (readBookControl.readMenuVisibility) {
                            readBookControl.stopScroll()
                            readBookControl.readMenuVisibility = false
                            return true
                        }
                    }
                }

                readBookControl.stopScroll()
                // Otherwise a tap without movement or dragging toggles the menu, and anything else
                // settles the current page.
                if (!readBookControl.isTouchMove && !isDragging) {
                    readBookControl.readMenuVisibility = !readBookControl.readMenuVisibility
                } else {
                    readBookControl.scrollCurPage()
                }
                true
            }

            else -> false
        }
    }

    private fun hideOverlayViews() {
        // Acts only with the menu open; each visible panel runs the shared out animation, whose
        // listener hides every panel at its end.
        if (popView.visibility == View.VISIBLE) {
            if (topPopView.visibility == View.VISIBLE) {
                topPopView.startAnimation(getPopTopOutAnimation())
            }
            val viewList = listOf(
                bottomPopView,
                settingsPopView,
                adjustMarginPopView
            )
            viewList.forEach { readPopView ->
                if (readPopView.visibility == View.VISIBLE) {
                    readPopView.startAnimation(getSlideDownOutAnimation())
                }
            }
        }
    }

    /**
     * 积分方
     */
    private fun updatePointSquareAnimation(willShowPopup: Boolean) {
        try {
            // A running animation is cancelled first, so a theme change restarts it with the new
            // assets.
            if (pointSquareView.isAnimating) {
                pointSquareView.cancelAnimation()
            }
            // The view shows only when the book opens the point square and the caller wants it
            // shown.
            if (bookBasicInfo?.pointSquareIsOpen == true && willShowPopup) {
                if (pointSquareView.visibility != View.VISIBLE) {
                    pointSquareView.visibility = View.VISIBLE
                }

                if (readBookControl.isNightMode) {
                    pointSquareView.setImageAssetsFolder("readPagePointSquareNight/images/")
                    pointSquareView.setAnimation("readPagePointSquareNight/data.json")
                    pointSquareView.playAnimation()
                } else {
                    pointSquareView.setImageAssetsFolder("readPagePointSquareDaylight/images/")
                    pointSquareView.setAnimation("readPagePointSquareDaylight/data.json")
                    pointSquareView.playAnimation()
                }
            } else {
                if (pointSquareView.visibility != View.GONE) {
                    pointSquareView.visibility = View.GONE
                }
            }
        } catch (_: Exception) {
        }
    }


    /**
     * JvmName gives Java callers requireViewModel, while Kotlin code calls getViewModel().
     */
    @JvmName("requireViewModel")
    fun getViewModel(): ReadBookViewModel {
        return viewModel
    }

    override fun onBulkBuyAll(
        bookId: String?,
        remoteBulkBuyAllInfo: RemoteBulkBuyAllInfo?,
        unlockNumber: String?
    ) {
        // Fresh recharge stats mark a bulk-page, full-book purchase of the remote chapter count;
        // the remote info must not be null.
        getViewModel().rechargeStats = RechargeStats()
        getViewModel().rechargeStats.setFrom(RechargeFrom.BULK_PAGE)
        getViewModel().rechargeStats.isRechargeResult = false
        getViewModel().rechargeStats.paySource = 1
        getViewModel().rechargeStats.isFullBuy = true
        getViewModel().rechargeStats.buyCount = remoteBulkBuyAllInfo!!.chapterCount
        // The remote bulk info is copied into a local one with the chosen unlock number, and the
        // pay dialog opens for the current chapter.
        val localBulkBuyAllInfo = LocalBulkBuyAllInfo()
        localBulkBuyAllInfo.totalPrice = remoteBulkBuyAllInfo.totalPrice
        localBulkBuyAllInfo.coinPrice = remoteBulkBuyAllInfo.coinPrice
        localBulkBuyAllInfo.discount = remoteBulkBuyAllInfo.discount
        localBulkBuyAllInfo.unlockValue = unlockNumber
        localBulkBuyAllInfo.buyAllDes = remoteBulkBuyAllInfo.buyAllDes
        localBulkBuyAllInfo.buyAllTxt = remoteBulkBuyAllInfo.buyAllTxt
        localBulkBuyAllInfo.chapterCount = remoteBulkBuyAllInfo.chapterCount
        localBulkBuyAllInfo.isUnlockBuyBottom = remoteBulkBuyAllInfo.isUnlockBuyBottom
        localBulkBuyAllInfo.isUnlockNumBuy = remoteBulkBuyAllInfo.isUnlockNumBuy
        localBulkBuyAllInfo.newBookNum = remoteBulkBuyAllInfo.newBookNum
        showLoadingDialog()
        getViewModel().showPayDialog(
            bookId,
            chapterId,
            localBulkBuyAllInfo,
            null,
            PAY_DIALOG_FROM_READ_PAGE_BULK,
            null,
            null
        )
    }

    override fun onBuyAll(bookId: String?) {
        // Buys the whole book behind the loading dialog.
        showLoadingDialog()
        getViewModel().buyWholeBook(bookId)
    }

    override fun onPayCancel() {
    }

    override fun onPayConfirm(
        bookId: String?,
        remoteBulkBuyAllInfo: RemoteBulkBuyAllInfo,
        unlockValue: String?
    ) {
        // Confirms the bulk buy with the chosen unlock value for the current chapter.
        showLoadingDialog()
        getViewModel().buyBulk(bookId, chapterId, unlockValue)
    }

    override fun onUnlockBulk(unlockDialogParams: UnlockDialogParams) {
        // Unlike onBulkBuyAll, the stats here carry no full-book flag or chapter count.
        getViewModel().rechargeStats = RechargeStats()
        getViewModel().rechargeStats.setFrom(RechargeFrom.BULK_PAGE)
        getViewModel().rechargeStats.isRechargeResult = false
        getViewModel().rechargeStats.paySource = 1
        getViewModel().unlockPayConfirm(bookId, chapterId, unlockDialogParams)
    }

    override fun onUnlockPayCancel() {
    }

    private var readLevelId: String? = "0"

    inner class TimeAndBatteryInfoReceiver : BroadcastReceiver() {
        // Unregistering also clears the field. register() registers this receiver itself, so it
        // works before the field is assigned.
        fun unregister() {
            unregisterReceiver(timeAndBatteryReceiver)
            timeAndBatteryReceiver = null
        }

        fun register() {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_TIME_TICK)
                addAction(Intent.ACTION_BATTERY_CHANGED)
            }


            // TIME_TICK and BATTERY_CHANGED are system broadcasts, which a receiver registered at
            // run time gets without being exported. BATTERY_CHANGED is sticky, so the current level
            // arrives right after registering.
            registerReceiver(this, filter)
        }

        override fun onReceive(context: Context, intent: Intent) {
            // Events post only while the read page is active; a missing battery level posts 0.
            if (readBookControl.isReadPageActive) {
                val action = intent.action
                if (Intent.ACTION_TIME_TICK == action) {
                    LiveEventBus.get<Unit>(READ_PAGE_TIME_CHANGE).post(Unit)
                } else if (Intent.ACTION_BATTERY_CHANGED == action) {
                    val level = intent.getIntExtra("level", 0)
                    LiveEventBus.get<Int>(READ_PAGE_BATTERY_CHANG).post(level)
                }
            }
        }
    }

    /**
     * 处理充值结果
     */
    private fun dispatchRechargeResult(
        result: LocalRechargeResult,
        needRequest200185: Boolean
    ) {
        // Recommendation and recharge dialogs close first, and errors while dismissing are
        // ignored.
        for (f in supportFragmentManager.fragments) {
            try {
                when (f) {
                    is ReturnReadRechargeRecommendCoinsBundleFragment -> f.dismissAllowingStateLoss()
                    is ReturnReadRechargeRecommendCoinItemFragment -> f.dismissAllowingStateLoss()
                    is ReturnReadRechargeRecommendSVIPFragment -> f.dismissAllowingStateLoss()
                    is ReturnReadRechargeRecommendVIPFragment -> f.dismissAllowingStateLoss()
                    is ReadPageRechargeDialogFragment -> f.dismissAllowingStateLoss()
                }
            } catch (_: Throwable) {
            }
        }
        // VIP充值后清除VIP推荐
        if (result.rechargeExtParam == "rechargeExtParamReadPageVip") {
            val localPageData: ReturnReadRechargeRecommendPage? =
                viewModel.rechargeRecommendPage
            // A VIP recharge clears the whole recommendation page when it holds a VIP item, so
            // exitReader shows none of those offers afterwards.
            if (localPageData?.info?.vipItem != null) {
                viewModel.rechargeRecommendPage = null
            }
        }
        // The target picks the follow-up: 103 pays the saved discount, 101 buys the whole book,
        // 102 runs the saved bulk buy, 100 buys the chapter, 104 buys with the order id, 105 shows
        // the chapter-end recharge if a push page exists, and 106 or 107 reopen the recharge
        // dialog. 102 with no saved bulkBuyAllInfo falls through to refreshBookStatus.
        if (result.rechargeTarget == 103 && chapterDiscountInfo != null) {
            showProgressDialog()
            viewModel.payChapterDiscount(bookId, chapterId, chapterDiscountInfo)
        } else if (result.rechargeTarget == 101) {
            showProgressDialog()
            viewModel.buyWholeBook(bookId)
        } else if (result.rechargeTarget == 102 && bulkBuyAllInfo != null) {
            showProgressDialog()
            viewModel.buyBulk(bookId, chapterId, bulkBuyAllInfo!!.unlockValue)
        } else if (result.rechargeTarget == 100) {
            showProgressDialog()
            viewModel.buyChapter(bookId, chapterId, isPayHintShowing())
        } else if (result.rechargeTarget == 104) {
            // 走支付订单流
            showProgressDialog()
            viewModel.buyWithOrder(bookId, result.cdOrderId)
        } else if (result.rechargeTarget == 105) {
            val chapter =
                bookInfo.getChapterByChapterIndex(chapterIndex3)
            val chapterEndPushPage = chapter?.chapterEndPushPage
            if (chapterEndPushPage != null) {
                viewModel.showChapterEndRecharge(
                    chapterEndPushPage,
                    bookId,
                    chapterId,
                    chapterIndex2,
                    chapterIndex3
                )
            }
        } else if (result.rechargeTarget == 106 || result.rechargeTarget == 107) {
            showLoadingDialog()
            // needRequest200185 is true from rechargeSuccess and false from an order-status
            // result; target 107 sets the flag that follows it.
            viewModel.showRechargeDialog(
                bookId,
                chapterId,
                chapterIndex3,
                result.customData,
                needRequest200185,
                result.rechargeTarget == 107,
                isPayHintShowing()
            )
        } else {
            viewModel.refreshBookStatus(bookId)
        }
    }

    private fun updateRechargeExposure(info: LocalReadPageChapterEndRechargeExposure) {
        // Exposure for another book is ignored; the chapter's stored cost key updates even when a
        // different page is showing.
        if (info.bookId == bookId) {
            val chapter = bookInfo.getChapterByChapterIndex(info.chapterIndex)
            if (chapter != null) {
                // 同步更新底层chapterEndTagChargeInfo的costKey
                chapter.chapterEndPushPage?.chapterEndTagChargeInfo?.updateRechargeExposure(info.costKey)
                // 刷新当前页章末充值行的曝光
                if (pageLoader != null) {
                    val page = pageLoader!!.currentPage()
                    if (page != null) {
                        val pageItemChargeInfo: ChapterEndRechargeCoinsBundleTxtLine? =
                            page.rechargeCoinsBundleLine()
                        if (pageItemChargeInfo != null) {
                            pageItemChargeInfo.refreshExposure()
                        }
                    }
                }
            }
        }
    }

    private fun handleRechargeOrderStatus(
        result: LocalRechargeOrderStatusResult
    ) {
        // Only recharge dialogs close here; the dispatch then closes the recommendation dialogs as
        // well.
        for (f in supportFragmentManager.fragments) {
            if (f is ReadPageRechargeDialogFragment) {
                f.dismissAllowingStateLoss()
            }
        }
        // The order's target, ext param and custom data become a recharge result, dispatched with
        // needRequest200185 false.
        val toResult =
            LocalRechargeResult(result.rechargeTarget, result.rechargeExtParam, customData = result.customData)
        dispatchRechargeResult(toResult, false)
    }

}

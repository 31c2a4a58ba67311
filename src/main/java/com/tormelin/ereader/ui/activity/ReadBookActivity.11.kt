package com.tormelin.ereader.ui.activity

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.tormelin.app.ereader.R
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.widgets.lottie.AutoLottieAnimationView
import com.tormelin.ereader.Global
import com.tormelin.ereader.ads.AdManager
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.util.SystemUtil
import com.tormelin.ereader.model.AppRatingPage
import com.tormelin.ereader.model.BookBasicInfo
import com.tormelin.ereader.model.ChapterDiscountInfo
import com.tormelin.ereader.model.FullBook
import com.tormelin.ereader.model.LocalBulkBuyAllInfo
import com.tormelin.ereader.model.LocalNdActionExtraParams
import com.tormelin.ereader.model.LocalPurchasedChapterInfo
import com.tormelin.ereader.model.LocalRecentReadInfo
import com.tormelin.ereader.model.ReadingPushTask
import com.tormelin.ereader.readerengine.BookChapterManager
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.tormelin.ereader.readerengine.page.APageLoader
import com.tormelin.ereader.readerengine.popupwindow.ReadAdjustMarginPopView
import com.tormelin.ereader.readerengine.popupwindow.ReadBottomPopView
import com.tormelin.ereader.readerengine.popupwindow.ReadSettingsPopView
import com.tormelin.ereader.repository.PayBizManager
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.repository.biz.ReadBookDataManager
import com.tormelin.ereader.ui.dialog.BuyFullBookDialog
import com.tormelin.ereader.ui.fragment.AppRatingDialogFragment
import com.tormelin.ereader.ui.fragment.BulkBuyDialogFragment
import com.tormelin.ereader.ui.fragment.FixedPriceDialogFragment
import com.tormelin.ereader.ui.widget.ReadPageTargetedCountDownView
import com.tormelin.ereader.util.AppBizUtils
import com.tormelin.ereader.util.NdActionUtil
import com.tormelin.ereader.util.WatchAdTaskFreezeManager
import com.tormelin.ereader.widget.CommonTipDialog
import com.jeremyliao.liveeventbus.LiveEventBus
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import kotlinx.coroutines.Job

class ReadBookActivity : BaseBizActivity(), View.OnTouchListener, View.OnClickListener,
    BulkBuyDialogFragment.OnBulkBuyDialogFragmentListener,
    FixedPriceDialogFragment.FixedPriceDialogFragmentListener {

    private var bulkBuyAllInfo: LocalBulkBuyAllInfo? = null
    private var chapterDiscountInfo: ChapterDiscountInfo? = null

    // 阅读页面任务（显示在底部）
    private var readingPushTask: ReadingPushTask? = null

    private var readStateFlag = false

    private var buyFullBookDialog: BuyFullBookDialog? = null

    private lateinit var bottomBarLayout: ConstraintLayout


    // region 书籍相关信息
    var bookId: String = ""
    var bookName: String = ""
    private lateinit var actionUrl: String

    lateinit var readPageBookInfo: ReadPageBookInfo
    var bookBasicInfo: BookBasicInfo? = null

    /** 阅读的章节索引 */
    var chapterIndex3 = 0

    /** 阅读的章节页码 */
    var chapterPageIndex = 0

    /** 阅读的章节名称 */
    var chapterName: String = ""
    // endregion

    // region 阅读页面的UI元素
    // 内容展示控件
    private var pageLoader: APageLoader? = null

    private lateinit var topContainer: FrameLayout
    private lateinit var bottomContainer: FrameLayout
    private lateinit var activityRootContainer: FrameLayout
    private lateinit var centerContainer: FrameLayout

    // 设置、调整边界、上下边栏
    private lateinit var settingsPopView: ReadSettingsPopView
    private lateinit var adjustMarginPopView: ReadAdjustMarginPopView
    private lateinit var bottomPopView: ReadBottomPopView

    private lateinit var maskView: View

    private lateinit var animationView: AutoLottieAnimationView

    private var adView: View? = null
    private var isAdShowing = false
    private var appRatingPending = false
    private var timeAndBatteryReceiver: TimeAndBatteryInfoReceiver? = null

    private lateinit var countDownView: ReadPageTargetedCountDownView
    private var countDownSeconds: Int = 0

    // endregion

    // region 定时任务
    // 任务句柄（管理Runnable）
    private val handler = Handler(Looper.getMainLooper())
    // 任务：计时器
    private val countDownRunnable: Runnable = Runnable(::updateTargetedCountDown)

    private val adRefreshTask: Runnable

    private val globalCheckRunnable: Runnable = Runnable(::displayGlobalDialog)
    // endregion

    private var loadJob: Job? = null

    private val fadeInAnimationLazy = lazy<Animation> {
        // The view slides up from one own height below its place to its place. The instance is
        // created once and shared.
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f
        )
    }
    private val fadeOutAnimationLazy = lazy<Animation> {
        // The view slides down from its place to one own height below it.
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f
        )
    }
    private val alphaOutAnimationLazy = lazy<Animation> { AlphaAnimation(1f, 0f) }

    private var watchAdFreezeManager = WatchAdTaskFreezeManager()


    override fun initSystemBar() {
        // A failure here is only printed, and the activity carries on without immersive mode or
        // insets.
        try {
            // 沉浸式设置
            mSystemBar.startImmersiveMode()
            activityRootContainer.doOnApplyWindowInsets { compat, padding, margin ->
                applyWindowInsets(this@ReadBookActivity, compat, padding, margin)
            }
            updateSystemBarStyle()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**隐藏目标点倒计时*/
    fun hideTargetedCountDown() {
        // The view is reset only when it was showing.
        if (countDownView.visibility != View.GONE) {
            countDownView.visibility = View.GONE
            countDownView.reset()
        }

        // The page loader is told to clear only when the book info marks a countdown as current.
        if (readPageBookInfo.isCurrentTargetedCountDown) {
            readPageBookInfo.isCurrentTargetedCountDown = false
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
        // Hiding the read views also clears the ad-showing flag.
        isAdShowing = false
        bottomContainer.visibility = View.INVISIBLE
        topContainer.visibility = View.INVISIBLE
        bottomPopView.visibility = View.INVISIBLE
        settingsPopView.visibility = View.INVISIBLE
        adjustMarginPopView.visibility = View.INVISIBLE
    }



    /**
     * 记录上次阅读时间
     */
    fun recordReadTime() {
        val currentTime = System.currentTimeMillis()
        viewModel.setLastReadTime(currentTime)
        // Recording the read time also re-runs the countdown update.
        this.updateTargetedCountDown()
    }

    /**
     * 按 [countDownSeconds] 定时切换屏幕常亮状态
     * 当 [countDownSeconds] < 0 时保持常亮
     */
    fun scheduleTargetedCountDown() {
        // A negative value keeps the screen on with no timer at all. Any countdown already posted
        // is left in place.
        if (countDownSeconds < 0) {
            this.setKeepScreenOn2(true)
            return
        }
        // The offset is subtracted in milliseconds, so countDownSeconds = 30 with an offset of
        // 5000 gives a delay of 25000 ms. A zero or negative delay turns keep-screen-on off at
        // once and posts nothing.
        val delay = countDownSeconds*1000L - SystemUtil.getTimeOffset(this)
        if (delay > 0) {
            handler.apply {
                // Any pending countdown is dropped before a new one is posted, so repeated calls
                // restart the timer rather than stacking callbacks.
                removeCallbacks(countDownRunnable)
                this@ReadBookActivity.setKeepScreenOn2(true)
                postDelayed(countDownRunnable, delay)
            }
        } else {
            this.setKeepScreenOn2(false)
        }
    }

    /**
     * 获取最后一个免费章节的序号
     */
    fun getFreeChapterIndex(): Int {
        // The last free chapter in list order wins. If the list is empty or has no free chapter,
        // this returns 0.
        var freeChapterIndex = 0
        readPageBookInfo.readPageChapterInfoList.forEach {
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
        val width = centerContainer.width
        // The container reports 0 width before its first layout, so the display width stands in
        // until then.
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
        // The pending flag is cleared even when nothing is shown.
        appRatingPending = false
        if (appRatingPage != null && appRatingPage.isShow) {
            // An AppRatingDialogFragment that is already attached blocks a second one.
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
        if (buyFullBookDialog == null) {
            buyFullBookDialog = BuyFullBookDialog(this, true)
        }
        // The dialog is reused. While it is showing, a second call returns without updating its
        // book or listeners.
        if (buyFullBookDialog?.isShowing == true) {
            return
        }
        // An unknown chapter index returns here. The dialog may already be created by then, but it
        // is never shown.
        val chapterInfo = readPageBookInfo.getChapterByChapterIndex(chapterIndex) ?: return
        val fullBook = FullBook(
            bookId,
            bookBasicInfo?.bookName ?: "",
            bookBasicInfo?.authorName ?: "",
            bookBasicInfo?.imgUrl ?: "",
            readPageBookInfo.fullPrice,
            chapterInfo.chapter,
            chapterIndex
        )
        buyFullBookDialog?.let { dialog ->
            dialog.show()
            // Cancelling the dialog hands control back to the page loader.
            dialog.setOnCancelListener { pageLoader?.onBuyCanceled() }
            dialog.setFullBook(fullBook)
            dialog.setOnBuyFullBookListener(object : BuyFullBookDialog.OnBuyFullBookListener {
                override fun onRecharge() {
                    PayBizManager.startRecharge(this@ReadBookActivity)
                }

                override fun onBuy() {
                    // The task panel is hidden before the purchase request starts.
                    hideTaskPanel()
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
        // Only unlockType 0 and 1 have a tip. Any other value yields an empty text, and no dialog
        // is shown.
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
            val dialog = CommonTipDialog(this, ReadBookControl.instance.dialogStyle)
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
    private fun getSlideUpInAnimation(): Animation = fadeInAnimationLazy.value

    /**
     *第二个滑动动画
     */
    private fun getSlideDownOutAnimation(): Animation = fadeOutAnimationLazy.value

    /**
     *渐变消失动画
     */
    fun getFadeOutAnimation(): Animation = alphaOutAnimationLazy.value

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 398766 refreshes all read data. Request code 398767 reloads the current
        // chapterIndex3 for this book.
        when (requestCode) {
            398766 -> ReadBookDataManager.refreshReadData()
            398767 -> viewModel.reloadChapter(bookId, chapterIndex3)
        }
    }

    @SensorsDataInstrumented
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.readBottomTaskCloseBtn) {
            readingPushTask = null
            // INVISIBLE keeps the bar's layout space. The join path below uses GONE, which
            // releases it.
            bottomBarLayout.visibility = View.INVISIBLE
        } else if (id == R.id.readBottomTaskJoinBtn) {
            val task = readingPushTask
            // Only tasks with taskId 0 and a non-blank ndAction are acted on. Otherwise the panel
            // stays visible.
            if (task != null && task.taskId == 0) {
                val ndAction = task.ndAction
                if (!ndAction.isNullOrBlank()) {
                    NdActionUtil.handleNdAction(
                        this, task.ndAction,
                        LocalNdActionExtraParams(bookId = bookId, fromReadPage = true)
                    )
                    bottomBarLayout.visibility = View.GONE
                }
            }
        }
        // Every click reaches the tracker, including ids that match neither branch.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    override fun onDestroy() {
        // These two tasks sit on Global.mainHandler. The countdown sits on the activity's own
        // handler and is removed further down.
        Global.mainHandler.removeCallbacks(adRefreshTask)
        Global.mainHandler.removeCallbacks(globalCheckRunnable)
        AppBizDataManager.onReadPageClosed()
        animationView.cancelAnimation()
        adView?.let { AdManager.destroyAdView(it) }
        adView = null
        timeAndBatteryReceiver?.unregister()
        pageLoader?.destroy()
        pageLoader = null
        actionUrl = ""
        watchAdFreezeManager.release()
        BookChapterManager.clearBookCache(bookId)
        countDownView.reset()
        handler.removeCallbacks(countDownRunnable)
        viewModel.releaseResources()
        LiveEventBus.get<Any>("bookstoreRealtimeRefresh").post(Unit)
        // The recent-read record is written after super.onDestroy(). It is skipped unless all of
        // bookBasicInfo, bookId, bookName and chapterName are present and non-blank.
        super.onDestroy()

        // 保存最近阅读记录
        if (bookBasicInfo != null && bookId.isNotBlank() && bookName.isNotBlank() && chapterName.isNotBlank()) {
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
        // Cancelling the load job can never throw out of onDestroy.
        runCatching { loadJob?.cancel() }
        if (CDConfigs.isFirstInstallRun) {
            val manager = AppBizDataManager
            // The flag is set before reporting, so the first-read report is sent at most once.
            if (!manager.isFirstReadReported()) {
                manager.setFirstReadReported(true)
                manager.reportFirstRead()
            }
        }
        AppBizDataManager.scheduleRefresh()
    }
}

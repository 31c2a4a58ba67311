package com.tormelin.ereader.ui.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.tormelin.app.ereader.R
import com.tormelin.component.widgets.lottie.AutoLottieAnimationView
import com.tormelin.ereader.Global
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.core.business.SensorsDataHelper
import com.tormelin.ereader.model.ReportReadingTimeResult
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.tormelin.ereader.readerengine.page.APageLoader
import com.tormelin.ereader.readerengine.page.PageView
import com.tormelin.ereader.readerengine.page.additionalpage.AdditionalViewContainer
import com.tormelin.ereader.readerengine.popupwindow.ReadAdjustMarginPopView
import com.tormelin.ereader.readerengine.popupwindow.ReadBottomPopView
import com.tormelin.ereader.readerengine.popupwindow.ReadLongPressPopView
import com.tormelin.ereader.readerengine.popupwindow.ReadSettingsPopView
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.repository.biz.ReadBookDataManager
import com.tormelin.ereader.ui.fragment.BulkBuyDialogFragment
import com.tormelin.ereader.ui.fragment.FixedPriceDialogFragment
import com.tormelin.ereader.ui.widget.ReadPageTargetedCountDownView
import com.tormelin.ereader.util.WatchAdTaskFreezeManager
import com.jeremyliao.liveeventbus.LiveEventBus

class ReadBookActivity : BaseBizActivity(), View.OnTouchListener, View.OnClickListener,
    BulkBuyDialogFragment.OnBulkBuyDialogFragmentListener, FixedPriceDialogFragment.FixedPriceDialogFragmentListener {
    //界面容器--根部局
    lateinit var containerView: FrameLayout

    lateinit var activityRootContainer: FrameLayout

    lateinit var catalogIcon: ImageView

    lateinit var cursorRightView: ImageView

    //文字长按弹窗
    lateinit var longPressPopView: ReadLongPressPopView

    lateinit var bottomContainer: FrameLayout

    //内容界面
    lateinit var pageView: PageView

    lateinit var additionalViewContainer: AdditionalViewContainer

    //限时阅读
    lateinit var countDownView: ReadPageTargetedCountDownView

    //页脚广告组
    lateinit var centerContainer: FrameLayout

    //弹窗蒙层
    lateinit var maskView2: View

    //顶部弹窗
    lateinit var topContainer: FrameLayout

    //底下弹窗
    lateinit var bottomPopView: ReadBottomPopView

    //阅读设置界面
    lateinit var settingsPopView: ReadSettingsPopView

    //微调边距
    lateinit var adjustMarginPopView: ReadAdjustMarginPopView

    lateinit var maskView: View

    //页脚广告
    lateinit var footerAdContainer: FrameLayout

    lateinit var animationView: AutoLottieAnimationView

    // 公共Toolbar
    lateinit var adContainer: FrameLayout

    lateinit var bulkBuyPopupTipView: TextView

    lateinit var backBtn: ImageView
    lateinit var bookDetailBtn: ImageView
    lateinit var lightButton: ImageView
    lateinit var leftImageView: ImageView
    lateinit var bottomBarLayout2: LinearLayout
    lateinit var bulkBuyDiscountView: TextView

    lateinit var backIcon: ImageView

    //阅读页底部任务控件
    lateinit var bottomBarLayout: ConstraintLayout
    lateinit var iconImageView: ImageView
    lateinit var bottomTextView: TextView
    lateinit var backButton: ImageView
    lateinit var chapterTitleView: TextView
    lateinit var readBottomTaskDescView: TextView

    private var isPageVisible = false

    private var isCountDownRunning = false

    /**
     * 是否来自推送
     */
    private var fromPush = false

    /**
     * 是否从书城进入
     */
    private var finishOnReturn = false

    var chapterIndex2 = 0
        private set

    /**
     * 当前章节id
     */
    var chapterId = ""
        private set

    /**
     * 当前章节第多少页
     */
    var chapterPageIndex = 0
        private set

    /**
     * 当前章节
     */
    var chapterIndex3 = 0
        private set

    private var bookName = ""
    private var bookId = ""
    var appLangIdChanged = false
        private set

    val readBookControl: ReadBookControl = ReadBookDataManager.getReadBookControl()

    var pageLoader: APageLoader? = null
        private set
    var bookInfo: ReadPageBookInfo = ReadPageBookInfo()
        private set

    /**
     * 屏幕超时时间
     */
    private var countDownSeconds = 0

    /**
     * 打开来源
     */
    private var chapterKey = ""
    private var fromExtParam = ""
    /**
     * Reposts itself after each run, so a single postDelayed starts a repeating 5 s loop.
     */
    private val globalCheckRunnable by lazy {
        Runnable {
            updateParagraphTitle()
            Global.handler.postDelayed(globalCheckRunnable, 5000)
        }
    }
    /**
     * Reposts itself after each run, so a single postDelayed starts a repeating 60 s loop.
     */
    private val adRefreshTask by lazy {
        Runnable {
            refresh()
            Global.handler.postDelayed(adRefreshTask, 60000)
        }
    }
    private val watchAdFreezeManager by lazy {
        WatchAdTaskFreezeManager()
    }

    private val mFreezePercentListener: (Float) -> Unit = { percent ->
        updateWatchAdTaskPercent(percent)
    }

    var bookTag: String = ""

    private var readingTimeResult: ReportReadingTimeResult = ReportReadingTimeResult()

    /**
     * Leaves before any view is bound if there is no intent or the "bookId" extra is missing or
     * blank. The lateinit views then stay unset, but finish() reads only fields that have
     * defaults.
     */
    public override fun doOnCreated(savedInstanceState: Bundle?) {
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
        catalogIcon = findViewById(R.id.cursorLeftView)
        cursorRightView = findViewById(R.id.cursorRightView)
        longPressPopView = findViewById(R.id.readLongPressPopView)
        bottomContainer = findViewById(R.id.popView)
        pageView = findViewById(R.id.pageView)
        additionalViewContainer = findViewById(R.id.attachPageViewContainer)
        countDownView = findViewById(R.id.targetedReadingCountDownView)
        centerContainer = findViewById(R.id.footerAdGroupView)
        maskView2 = findViewById(R.id.popBgView)
        topContainer = findViewById(R.id.topPopView)
        bottomPopView = findViewById(R.id.bottomPopView)
        settingsPopView = findViewById(R.id.readSettingsPopView)
        adjustMarginPopView = findViewById(R.id.readAdjustMarginPopView)
        maskView = findViewById(R.id.footerAdDefaultView)
        footerAdContainer = findViewById(R.id.footerAdContainer)
        animationView = findViewById(R.id.pointSquareView)
        adContainer = findViewById(R.id.topToolBar)
        bulkBuyPopupTipView = findViewById(R.id.toolbarBulkBuyPopupTipView)
        backBtn = findViewById(R.id.backBtn)
        bookDetailBtn = findViewById(R.id.bookDetailBtn)
        lightButton = findViewById(R.id.writeCommentBtn)
        leftImageView = findViewById(R.id.refreshCacheBtn)
        bottomBarLayout2 = findViewById(R.id.bulkBuyBtn)
        bulkBuyDiscountView = findViewById(R.id.bulkBuyDiscountView)
        backIcon = findViewById(R.id.bulkBuyIconView)
        bottomBarLayout = findViewById(R.id.readBottomTaskGroupView)
        iconImageView = findViewById(R.id.readBottomTaskCloseBtn)
        bottomTextView = findViewById(R.id.readBottomTaskJoinBtn)
        backButton = findViewById(R.id.readBottomTaskIconView)
        chapterTitleView = findViewById(R.id.readBottomTaskNameView)
        readBottomTaskDescView = findViewById(R.id.readBottomTaskDescView)
        bookName = intent.getStringExtra("bookName") ?: ""
        chapterIndex3 = intent.getIntExtra("chapterIndex", 0)
        chapterPageIndex = intent.getIntExtra("chapterPageIndex", 0)
        finishOnReturn = intent.getBooleanExtra("fromBookstore", false)
        // Negative start positions from the caller are clamped to 0 (for example, -3 becomes 0).
        // chapterIndex2 is copied only after clamping, so both indexes start equal and
        // non-negative.
        if (chapterIndex3 < 0) {
            chapterIndex3 = 0
        }
        if (chapterPageIndex < 0) {
            chapterPageIndex = 0
        }
        chapterIndex2 = chapterIndex3
        chapterKey = intent.getStringExtra("from") ?: ""
        fromExtParam = intent.getStringExtra("fromExtParam") ?: ""
        // Only the exact value "push" counts. The "reading" event is tracked only when a non-blank
        // source was passed.
        fromPush = "push" == chapterKey
        if (chapterKey.isNotBlank()) {
            val paramMap: MutableMap<String, String> = HashMap()
            paramMap["from"] = chapterKey
            paramMap["bookId"] = bookId
            SensorsDataHelper.trackEvent("reading", paramMap)
        }

        val isChangeBook = intent.getBooleanExtra("isChangeBook", false)
        showChangeBookToast(isChangeBook)

        appLangIdChanged = intent.getBooleanExtra("appLangIdChanged", false)

        // Falls back to the string "0" when the extra is absent, so bookTag is never null when
        // reported.
        bookTag = intent.getStringExtra("targetedCountDownDuration") ?: "0"

        ReadBookDataManager.getReadBookControl()
        activityRootContainer.setBackgroundDrawable(readBookControl.getBgDrawable())
        // The stored screen-timeout index selects an entry of screen_time_out_value. An index
        // outside that array throws here.
        countDownSeconds =
            resources.getIntArray(R.array.screen_time_out_value)[readBookControl.getScreenTimeOutIndex()]

        watchAdFreezeManager.setFreezePercentListener(mFreezePercentListener)
        setupViews()
        observeLiveEvents()
        observeViewModel()
        viewModel.loadBookData()
        resetReadingState()
        if(appLangIdChanged) {
            LiveEventBus.get<Unit>("appLangIdChangedFromReadBook").post(Unit)
        }
        // 各种定时器
        Global.handler.postDelayed(globalCheckRunnable, 10_000)
        Global.handler.postDelayed(adRefreshTask, 150_000)
    }

    /**
     * 刷新页面后，更新当前页付费提示行的消费项
     */
    fun updatePayHintCostKeys(costKeys: ArrayList<String>) {
        // All pages are invalidated, but only the current page's pay-hint line gets the new cost
        // keys. Without a page loader nothing happens.
        pageLoader?.invalidatePages()
        pageLoader?.getCurrentPage()?.getPayHintLine()?.updateCostKeys(costKeys)
    }

    override fun finish() {
        // The last-read chapter is saved only when the current chapter has no preview page and is
        // free or costs zero coins. If the chapter is not found, the isFree and isCoinZero checks
        // are not true, so nothing is saved.
        val currentChapter = bookInfo.getChapterByChapterIndex(chapterIndex3)
        if (currentChapter?.previewPage == null && (currentChapter?.isFree == true || currentChapter?.isCoinZero == true)) {
            AppBizDataManager.saveLastReadChapter(bookId, chapterId)
        }
        super.finish()
    }

    fun updateTargetedCountDown() {
        // Does nothing while the page is not visible, so the countdown view keeps its current
        // state.
        if (!isPageVisible) {
            return
        }
        val task = readingTimeResult.specialTask
        // Shown only when a special task exists and no countdown is already running. Otherwise it
        // is hidden.
        if (task != null && !isCountDownRunning) {
            if (countDownView.visibility != View.VISIBLE) {
                (countDownView.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                    // The top margin is set to the notch height only when the view turns visible,
                    // not on every update.
                    topMargin = pageView.notchHeight
                    countDownView.layoutParams = this
                }
                countDownView.visibility = View.VISIBLE
            }
            // The page is refreshed only on the first switch to targeted-countdown mode. Later
            // calls just update the view data.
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
            // return@run leaves only this block, so a missing previous chapter does not skip the
            // next or current chapter.
            val currentPage = pageLoader?.getPrevChapterPage()
            val prevChapter = bookInfo.getChapterByChapterIndex(chapterIndex3 - 1)
            if (currentPage?.getPayHintLine()?.getPayHintView() == null || prevChapter == null) {
                return@run
            }
            //前一章不是看广告任务，退出
            if (prevChapter.previewPage?.previewAd?.isAdValid() != true || prevChapter.previewPage?.previewAd?.isWatchAdTaskType() != true) {
                return@run
            }
            currentPage?.getPayHintLine()?.setWatchAdTaskPercent(percent)
        }

        //后一章
        run {
            val currentPage = pageLoader?.getNextChapterPage()
            val nextChapter = bookInfo.getChapterByChapterIndex(chapterIndex3 + 1)
            if (currentPage?.getPayHintLine()?.getPayHintView() == null || nextChapter == null) {
                return@run
            }
            //后一章不是看广告任务，退出
            if (nextChapter.previewPage?.previewAd?.isAdValid() != true || nextChapter.previewPage?.previewAd?.isWatchAdTaskType() != true) {
                return@run
            }
            currentPage?.getPayHintLine()?.setWatchAdTaskPercent(percent)
        }

        //当前章
        pageLoader?.updateCurrentPage()
        val curChapter = bookInfo.getChapterByChapterIndex(chapterIndex3)
        val currentPage = pageLoader?.getCurrentPage()
        if (currentPage?.getPayHintLine()?.getPayHintView() == null || curChapter == null) {
            return
        }
        if (curChapter.previewPage?.previewAd?.isAdValid() != true || curChapter.previewPage?.previewAd?.isWatchAdTaskType() != true) {
            return
        }
        currentPage?.getPayHintLine()?.setWatchAdTaskPercent(percent)
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_read_book
    }

    fun freezeWatchAdTask(isFreeze: Boolean) {
        // Only freezing is acted on; passing false does nothing. Any exception from freeze() is
        // dropped.
        if (isFreeze) {
            try {
                watchAdFreezeManager.freeze()
            } catch (e: Exception) {
            }
        }
    }

    fun reportTargetedCountDown(){
        // Reports the current book and chapter with the flag set to true, then flushes pending
        // reports right away.
        viewModel.reportReadingTime(bookInfo.id, chapterId, bookTag, true)
        flushPendingReport()
    }
}

package com.tormelin.ereader.ui.activity

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.tormelin.app.ereader.R
import com.tormelin.component.widgets.dialog.SimpleProgressDialog
import com.tormelin.component.widgets.lottie.AutoLottieAnimationView
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.base.ViewResult
import com.tormelin.ereader.core.business.CDApplication
import com.tormelin.ereader.core.util.ToastUtil
import com.tormelin.ereader.model.BookBasicInfo
import com.tormelin.ereader.model.ChapterDiscountInfo
import com.tormelin.ereader.model.LocalBulkBuyAllInfo
import com.tormelin.ereader.model.LocalChapterPreviewRechargeBuyNowExposure
import com.tormelin.ereader.model.LocalH5RechargeRequestItem
import com.tormelin.ereader.model.LocalNdActionExtraParams
import com.tormelin.ereader.model.ReadingPushTask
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
import com.tormelin.ereader.repository.ReadBizReportManager
import com.tormelin.ereader.ui.dialog.BuyFullBookDialog
import com.tormelin.ereader.ui.fragment.BulkBuyDialogFragment
import com.tormelin.ereader.ui.fragment.FixedPriceDialogFragment
import com.tormelin.ereader.ui.widget.ReadPageTargetedCountDownView
import com.tormelin.ereader.util.NdActionUtil
import com.tormelin.ereader.util.WatchAdTaskCoolingManager
import com.tormelin.ereader.util.WatchAdTaskFreezeManager
import com.tormelin.ereader.viewmodel.ReadBookViewModel
import kotlinx.coroutines.Job
import java.util.ArrayList
import java.util.HashMap

class ReadBookActivity : BaseBizActivity(), View.OnTouchListener,
    View.OnClickListener,
    BulkBuyDialogFragment.OnBulkBuyDialogFragmentListener,
    FixedPriceDialogFragment.FixedPriceDialogFragmentListener {

    companion object {
        /** 底部广告区域的高度 */
        private val footerAdHeight =
            CDApplication.getInstance().resources.getDimensionPixelSize(R.dimen.read_book_footer_ad_height)
    }

    private var coolingFinishedShown = false

    private var footerAdPending = false

    private lateinit var readBottomTaskDescView: TextView
    private lateinit var chapterTitleView: TextView
    private lateinit var backButton: ImageView

    private lateinit var bottomTextView: TextView
    private lateinit var iconImageView: ImageView
    private lateinit var bottomBarLayout: ConstraintLayout
    private lateinit var backIcon: ImageView
    private lateinit var bulkBuyDiscountView: TextView
    private lateinit var bottomBarLayout2: LinearLayout
    private lateinit var leftImageView: ImageView
    private lateinit var lightButton: ImageView
    private lateinit var bookDetailBtn: ImageView
    private lateinit var backBtn: ImageView

    private lateinit var bulkBuyPopupTipView: TextView

    private lateinit var adContainer: FrameLayout
    private lateinit var animationView: AutoLottieAnimationView

    private lateinit var footerAdContainer: FrameLayout

    private lateinit var maskView: View

    //弹窗
    private lateinit var adjustMarginPopView: ReadAdjustMarginPopView
    private lateinit var settingsPopView: ReadSettingsPopView
    private lateinit var bottomPopView: ReadBottomPopView

    private lateinit var topContainer: FrameLayout
    private lateinit var maskView2: View

    private lateinit var centerContainer: FrameLayout
    private lateinit var countDownView: ReadPageTargetedCountDownView
    private lateinit var additionalViewContainer: AdditionalViewContainer

    private lateinit var pageView: PageView

    private lateinit var bottomContainer: FrameLayout
    private lateinit var longPressPopView: ReadLongPressPopView
    private lateinit var cursorRightView: ImageView
    private lateinit var catalogIcon: ImageView
    private lateinit var activityRootContainer: FrameLayout
    private lateinit var containerView: FrameLayout

    private var h5RechargeRequest: LocalH5RechargeRequestItem? = null
    private var bulkBuyAllInfo: LocalBulkBuyAllInfo? = null
    private var chapterDiscountInfo: ChapterDiscountInfo? = null
    private var isDiscountShown = false
    private var readingPushTask: ReadingPushTask? = null
    private var autoBuyPending = false
    private var buyFullBookDialog: BuyFullBookDialog? = null
    private var chapterIndex: Int = 0
    private var buyInProgress = false
    private var isAdShowing = false

    private var lastTouchY: Int = 0
    private var lastTouchX: Int = 0
    private var pageLoader: APageLoader? = null
    private var closeRechargeBuyNow: Boolean = false
    private var bookLoaded: Boolean = false
    private var isBookReady: Boolean = false
    private lateinit var contentContainer: FrameLayout

    private var loadJob: Job? = null
    private var isPageVisible = false
    private var isChapterLoaded: Boolean = false
    private var isCountDownRunning = false
    private var adView: View? = null
    private var isAdPreloaded: Boolean = false
    private var appRatingPending = false
    private var fromPush: Boolean = false
    private var timeAndBatteryReceiver: TimeAndBatteryInfoReceiver? = null

    // 当前书籍信息
    private var mBookBasicInfo: BookBasicInfo? = null

    private var finishOnReturn = false

    private var chapterIndex2: Int = 0
    private var chapterPageIndex: Int = 0

    private var chapterIndex3: Int = 0
    private lateinit var progressDialog: SimpleProgressDialog
    private lateinit var loadingDialog: SimpleProgressDialog

    private var appLangIdChanged: Boolean = false

    private var bookId = ""
    private var bookName = ""
    private var chapterId = ""

    private var chapterName = ""

    private val chapterReadTimes = HashMap<String, Long>()


    /**
     * Created on first access; ViewModelProvider returns the same instance for this activity
     * across configuration changes.
     */
    private val viewModel: ReadBookViewModel by lazy {
        ViewModelProvider(this)[ReadBookViewModel::class.java]
    }

    private val handler = Handler(Looper.getMainLooper())

    //禁用保持屏幕常亮
    private val countDownRunnable = Runnable {
        // Only clears the keep-screen-on flag; it runs on the main looper through handler.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private var currentChapterIndex = -1
    private var lastPageIndex: Int = -1

    private val viewModelLazy = lazy { loadPopTopInAnimation() }

    private val animationLazy = lazy { loadPopTopOutAnimation() }
    private val fadeInAnimationLazy = lazy { loadPopBottomInAnimation() }
    private val fadeOutAnimationLazy = lazy { loadPopBottomOutAnimation() }
    private val readBookControl = ReadBookControl.obtain()

    private var countDownSeconds = -1
    private var bookInfo: ReadPageBookInfo = ReadPageBookInfo()
    private var chapterKey: String = ""
    private var fromExtParam = ""


    private val globalCheckRunnable = Runnable {
        initFirstInstallFlag()
    }

    private val adRefreshTask = Runnable {
        initFirstInstallBonusFlag()
    }

    private var watchAdFreezeManager = WatchAdTaskFreezeManager()
    private val mFreezePercentListener = object : WatchAdTaskFreezeManager.OnFreezeProgressListener {
        override fun onFreezeStarted(speedPercent: Float) {
            // The start of a freeze always shows full progress (1F), whatever speedPercent says;
            // later updates pass the value through.
            setReadProgress(1F)
        }

        override fun onFreezeUpdated(speedPercent: Float) {
            setReadProgress(speedPercent)
        }

        override fun onProgress(speedPercent: Float) {
            setReadProgress(speedPercent)
        }
    }

    private var bookTag: String = "0"

    private var readingTimeResult = ReportReadingTimeResult()

    private var actionUrl: String = ""

    /** 执行 ndaction 路由 */
    private fun sendNdAction(path: String) =
        NdActionUtil.execute(
            this,
            path,
            LocalNdActionExtraParams(finishOnReturn = finishOnReturn, isFromReader = true)
        )

    /** 应用书籍基础信息到视图与状态 */
    private fun applyBookInfo(info: BookBasicInfo?) {
        mBookBasicInfo = info
        // Null is still stored in mBookBasicInfo, and the discount prompt is hidden.
        if (info == null) {
            bulkBuyDiscountView.visibility = View.GONE
            return
        }
        val inviteFriendsCodeLink = info.inviteFriendsCodeLink
        // A blank or missing link keeps the previous actionUrl instead of clearing it.
        if (!inviteFriendsCodeLink.isNullOrBlank()) {
            actionUrl = inviteFriendsCodeLink
        }
        // Name and prompt are applied only when the info belongs to the current book; for another
        // book the discount view keeps its current state.
        if (info.bookId == bookId) {
            bookName = info.bookName
            bookInfo.name = bookName
            if (!info.prompt.isNullOrBlank()) {
                bulkBuyDiscountView.visibility = View.VISIBLE
                bulkBuyDiscountView.text = info.prompt
                return
            }
            bulkBuyDiscountView.visibility = View.GONE
        }
    }

    /** 把章节列表提交给 ViewModel */
    private fun submitBookList(bookList: ArrayList<NdChapterNode>?) {
        // Null or empty lists are never sent, so the ViewModel keeps what it already has.
        if (!bookList.isNullOrEmpty()) {
            viewModel.sendBookList(bookId, bookList)
        }
    }

    private fun handlePageInfoResult(result: ViewResult<ReadPageBookInfo>) {
        // Dialogs are dismissed before branching, so every outcome, including Loading, closes
        // them.
        dismissProgressDialogs()
        when (result) {
            is ViewResult.Success -> {
                result.data?.let { pageInfo ->
                    // 结果不属于当前书籍时直接释放
                    if (pageInfo.id != bookId) {
                        pageInfo.release()
                        return
                    }
                    setBookInfo(pageInfo)
                    // Reported once per activity instance: the flag is set after the first
                    // matching result, so later reloads do not report again.
                    if (!isChapterLoaded) {
                        // bookTag starts as "0" and is sent with this event as it stands.
                        ReadBizReportManager.reportReadEvent(bookId, 0, hashMapOf(), bookTag, true)
                        isChapterLoaded = true
                    }
                    // These steps run after setBookInfo, so the cooling rule, footer ad and bottom
                    // pop view use the newly applied book info.
                    initReader()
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
    private fun submitChapterList(chapterList: ArrayList<NdChapterItem>?) {
        // Null or empty lists are never sent, so the ViewModel keeps its current chapter list.
        if (!chapterList.isNullOrEmpty()) {
            viewModel.updateChapterList(chapterList)
        }
    }

    private fun handleBuyResult(result: ViewResult<String>) {
        dismissProgressDialogs()
        when (result) {
            is ViewResult.Success -> {
                // A non-empty server message replaces the default success text; null or "" falls
                // back to buy_success.
                result.data?.takeIf { it.isNotEmpty() }?.let {
                    ToastUtil.showToast(this@ReadBookActivity, it)
                } ?: ToastUtil.showToast(this, R.string.buy_success)
            }

            is ViewResult.Error -> {
                // An error with no message, or an empty one, shows no toast.
                result.error?.message?.takeIf { it.isNotEmpty() }?.let {
                    ToastUtil.showToast(this@ReadBookActivity, it)
                }
            }

            is ViewResult.Loading -> {

            }
        }
        // The reader reloads whatever the result, including Error and Loading.
        initReader()
    }

    private fun setSubscribing(enabled: Boolean) {
        this.buyInProgress = enabled
    }

    private fun setPendingSeekIndex(nodeIndex: Int) {
        chapterIndex = nodeIndex
    }

    private fun setAutoBuyNext(enabled: Boolean) {
        autoBuyPending = enabled
    }

    /**
     * Stores into coolingFinishedShown; go by the body, not the setter's name.
     */
    private fun setChapterLocked(enabled: Boolean) {
        coolingFinishedShown = enabled
    }

    /**
     * Stores into isAdPreloaded; go by the body, not the setter's name.
     */
    private fun setFreezing(enabled: Boolean) {
        isAdPreloaded = enabled
    }

    private fun setDiscountShown(enabled: Boolean) {
        isDiscountShown = enabled
    }

    /**
     * Stores into bookLoaded; go by the body, not the setter's name.
     */
    private fun setSettingsOpen(enabled: Boolean) {
        bookLoaded = enabled
    }

    private fun setMenuVisible(enabled: Boolean) {
        isBookReady = enabled
    }

    private fun setPageTurnMode(mode: Int) {
        chapterPageIndex = mode
    }

    private fun setReferrer(referrer: String) {
        chapterName = referrer
    }

    /** 上报章节预览曝光，书籍或章节 id 为空时不上报 */
    private fun reportChapterPreviewExposure(exposure: LocalChapterPreviewRechargeBuyNowExposure) {
        val bid = exposure.bookId
        if (bid.isNullOrEmpty()) return
        val cid = exposure.chapterId
        // The book id is only checked for empty while the chapter id is checked for blank, so a
        // chapter id of "  " is dropped but a book id of "  " still gets through.
        if (cid.isNullOrBlank()) return
        viewModel.reportPreviewExposure(exposure.bookId, exposure.chapterId)
    }

    private fun handleRechargeResult(result: ViewResult<Boolean>) {
        dismissProgressDialogs()
        when (result) {
            is ViewResult.Success -> {
                // Unlike handleBuyResult, only a successful recharge reloads the reader.
                initReader()
            }

            is ViewResult.Error -> {
            }

            is ViewResult.Loading -> {
            }
        }
    }


    private fun handleRechargeBuyNowClosed(unit: Unit) {
        this.closeRechargeBuyNow = true
        // Both the activity flag and the flag on bookInfo are set before initReader, so the reload
        // already sees the manual close.
        bookInfo.closeRechargeBuyNowInfoManual = true
        initReader()
    }

}

package com.tormelin.ereader.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.tormelin.app.ereader.R
import com.tormelin.component.widgets.dialog.SimpleProgressDialog
import com.tormelin.ereader.ads.AdManager
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.util.SystemUtil
import com.tormelin.ereader.model.BookBasicInfo
import com.tormelin.ereader.model.ReadingPushTask
import com.tormelin.ereader.model.ReportReadingTimeResult
import com.tormelin.ereader.push.base.PushMessage
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.tormelin.ereader.readerengine.page.APageLoader
import com.tormelin.ereader.readerengine.page.PageView
import com.tormelin.ereader.readerengine.popupwindow.ReadLongPressPopView
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.ui.dialog.BuyFullBookDialog
import com.tormelin.ereader.ui.fragment.BulkBuyDialogFragment
import com.tormelin.ereader.ui.fragment.FixedPriceDialogFragment
import com.tormelin.ereader.ui.fragment.ReportReadingTimeGetPointFragment
import com.tormelin.ereader.util.WatchAdTaskFreezeManager
import com.tormelin.ereader.viewmodel.ReadBookViewModel

class ReadBookActivity : BaseBizActivity(), View.OnTouchListener, View.OnClickListener,
    BulkBuyDialogFragment.OnBulkBuyDialogFragmentListener,
    FixedPriceDialogFragment.FixedPriceDialogFragmentListener {

    lateinit var pageView: PageView
    lateinit var bottomContainer: FrameLayout
    lateinit var longPressPopView: ReadLongPressPopView
    lateinit var leftCursorView: ImageView
    lateinit var containerView: FrameLayout

    private var readingPushTask: ReadingPushTask? = null
    private var buyFullBookDialog: BuyFullBookDialog? = null

    private var pageLoader: APageLoader? = null

    private var isBookReady = false
    private var isPageVisible = false

    /**
     * 当前章节内容已经加载完成
     */
    var isChapterLoaded = false
    private var isCountDownRunning = false


    var adView: View? = null
        private set

    private var fromPush = false

    private var timeAndBatteryReceiver: TimeAndBatteryInfoReceiver? = null

    private var bookBasicInfo: BookBasicInfo? = null

    private var chapterIndex2 = 0

    private var chapterPageIndex = 0

    private var chapterIndex3 = 0

    private lateinit var progressDialog: SimpleProgressDialog
    private lateinit var loadingDialog: SimpleProgressDialog

    /**
     * 以下数据从跳转 Intent 获取
     */
    var bookId: String = ""
    var bookName: String = ""

    var chapterId: String = ""
    var chapterName: String = ""

    private val viewModelLazy: Lazy<ReadBookViewModel>

    val animationLazy: Lazy<Animation?>

    private val readBookControl: ReadBookControl

    private var readPageBookInfo: ReadPageBookInfo

    private var chapterKey: String

    private var fromExtParam: String

    private var watchAdFreezeManager: WatchAdTaskFreezeManager

    private var bookTag: String

    private var readingTimeResult: ReportReadingTimeResult

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // 监听菜单键
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // While the bottom container is showing, Back only hides the overlays. The key is
                // always consumed, so the activity is never finished directly by the system here.
                if (bottomContainer.visibility == View.VISIBLE) {
                    hideOverlayViews()
                } else {
                    handleBackPressed()
                }
                true
            }

            KeyEvent.KEYCODE_MENU -> {
                if (bottomContainer.visibility == View.VISIBLE) {
                    hideOverlayViews()
                } else {
                    showMenu()
                }
                true
            }

            else -> {
                // While overlays are showing, volume and space keys are not used for paging and go
                // to the default handling.
                if (bottomContainer.visibility == View.VISIBLE) {
                    return super.onKeyDown(keyCode, event)
                }

                // Volume keys page only when the setting is on; otherwise they fall through to
                // normal volume handling. Space pages regardless of the setting.
                return if (readBookControl.isVolumeKeyPagingEnabled && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    //音量键向下
                    pageLoader?.nextPage()
                    true
                } else if (readBookControl.isVolumeKeyPagingEnabled && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    //音量键向上
                    pageLoader?.prevPage()
                    true
                } else if (keyCode == 62) { //空格键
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
        // An intent with no usable bookId is dropped entirely, before any state or sendId is
        // touched.
        if (bookId.isNullOrBlank()) return

        val isSameBook = this.bookId == bookId
        var bookName = intent.getStringExtra("bookName") ?: ""
        val chapterIndex = intent.getIntExtra("chapterIndex", 0)

        val sendId = intent.getStringExtra("sendId") ?: ""
        // This runs before the same-book-same-chapter return, so it still happens for an intent
        // that is otherwise ignored.
        CDConfigs.trySetSendId(sendId, this.hashCode().toString())
        // chapterIndex defaults to 0 when the extra is absent, so such an intent for the same book
        // while on chapter 0 counts as the same chapter and is ignored.
        val isSameChapter = chapterIndex == this.chapterIndex3
        if (isSameBook && isSameChapter) {
            return
        }
        if (!isSameBook) {
            this.viewModel.openBook(readPageBookInfo.id, chapterId, bookTag, true)
            // This and the report below still see the previous bookId, because the fields are only
            // reassigned further down. Moving those assignments above here would report the
            // incoming book instead of the one being left.
            flushPendingReport()

            /*
                初次进入阅读页不上报
             */
            val isAddedToShelf = AppBizDataManager.isAddedToShelf(this.bookId)
            if (this.bookId.isNotEmpty()
                &&
                isAddedToShelf
            ) {
                reportBookOpen()
            }
            isBookReady = false
        }
        // 同一本书且未传书名时沿用之前的书名
        bookName = if (isSameBook && bookName.isBlank()) this.bookName else bookName

        this.bookId = bookId
        this.bookName = bookName
        this.chapterIndex3 = chapterIndex
        this.chapterPageIndex = intent.getIntExtra("chapterPageIndex", 0)
        // Cleared until the new chapter fills them in again. Meanwhile buildRecentReadPush returns
        // null because chapterName is blank.
        this.chapterId = ""
        this.chapterName = ""

        if (!isSameBook) {
            // chapterIndex2 only follows the new index when the book changes. Jumps within the
            // same book leave it unchanged.
            this.chapterIndex2 = this.chapterIndex3
        }


        this.chapterKey = intent.getStringExtra("from") ?: ""
        this.fromExtParam = intent.getStringExtra("fromExtParam") ?: ""
        // Only an exact "push" value marks the session as coming from a push.
        fromPush = chapterKey == "push"
        showChangeBookToast(intent.getBooleanExtra("isChangeBook", false))


        // 关闭购全本弹窗
        this.buyFullBookDialog?.dismiss()

        // 1、同书籍不同章节，直接加载
        if (isSameBook) {
            this.viewModel.loadChapter(
                this.bookId, this.chapterIndex3, false
            )
        } else {
            // 2、不同书籍

            this.isChapterLoaded = false

            // Defaults to "0" when the extra is missing.
            this.bookTag =
                intent.getStringExtra("targetedCountDownDuration") ?: "0"

            // A new book starts with no countdown running.
            this.isCountDownRunning = false
            hideTargetedCountDown()


            this.resetReadingState()
        }
    }

    override fun onPause() {
        super.onPause()
        this.isPageVisible = false

        adView?.let {
            AdManager.pauseAd(it)
        }

        // 反注册 receiver
        this.timeAndBatteryReceiver?.unregister()
        // 定时任务剩余时间
        this.reportTargetedCountDown()

        // 上报阅读时长
        val isAddedToShelf = AppBizDataManager.isAddedToShelf(this.bookId)
        // Reading is reported only for a non-empty bookId that is already on the shelf, the same
        // condition used when switching books.
        if (this.bookId.isNotEmpty()
            &&
            isAddedToShelf
        ) {
            this.reportBookOpen()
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
            this.timeAndBatteryReceiver = TimeAndBatteryInfoReceiver().also { it.register() }
        }

        // 定时任务
        this.scheduleTargetedCountDown()

        val pageLoader = this.pageLoader

        // 横竖屏变化后重新排版
        if (pageLoader != null && !(pageLoader.isLayoutValid(SystemUtil.isPortrait(this)))) {
            pageLoader.relayout()
        }

        this.recordReadTime()

        this.postReadPageUpdate()

        tooYoung()
    }


    override fun onStop() {
        super.onStop()

        // 重置阅读时长
        viewModel.updateReadingTime(0L)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (v.id) {
            R.id.cursorLeftView, R.id.cursorRightView -> {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastTouchX = event.rawX.toInt()
                        lastTouchY = event.rawY.toInt()
                        // The popup stays hidden while a handle is dragged and is repositioned on
                        // ACTION_UP.
                        longPressPopView.visibility = View.INVISIBLE
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // Deltas use raw screen coordinates, so moving the handle itself does not
                        // shift the reference point. For example, last (100,200) and now (110,195)
                        // give dx=10, dy=-5: the handle moves 10 right and 5 up and keeps its
                        // size.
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
                        // The left cursor's size is used for both handles. The left handle samples
                        // the character to its right and above its touch point, and the right
                        // handle samples to its left and above.
                        val cursorHeight = leftCursorView.height
                        val cursorWidth = leftCursorView.width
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

                    MotionEvent.ACTION_UP -> positionLongPressPopView()
                }
            }
        }
        // Every touch delivered here is consumed, including those on views other than the two
        // cursors.
        return true
    }

    /**
     * These hold the raw position of the previous event and are reset on each ACTION_DOWN.
     */
    private var lastTouchX = 0

    private var lastTouchY = 0


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            updateSystemBarStyle()
        }
    }

    private fun getAnimation(): Animation {
        // The cast throws if animationLazy produced null.
        return animationLazy.value as Animation
    }

    /**
     * 换书提示，5 秒后自动移除
     */
    private fun showChangeBookToast(isChangeBook: Boolean) {
        if (!isChangeBook) {
            return
        }
        val context = this
        val activity = this

        val view = LayoutInflater.from(context)
            .inflate(R.layout.read_page_is_change_book_toast_view, null)

        val closeBtn = view.findViewById<ImageView>(R.id.closeBtn)
        val tipView = view.findViewById<TextView>(R.id.tipView)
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
            removeOverlayViewTracked(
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
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
        containerView.addView(view, params)

        // The removal after 5000 ms is not cancelled by the close button, so it still runs when
        // the view was already closed by hand.
        activity.containerView.postDelayed(Runnable {
            removeOverlayView(
                activity,
                view
            )
        }, 5000)
    }

    private val viewModel: ReadBookViewModel
        get() = viewModelLazy.value

    /**
     * Returns null when the book or chapter name is blank, or when building the message throws.
     * With bookId "123", chapterIndex3 4 and chapterPageIndex 2, the action becomes
     * "ndaction:readonline(bookid=123&chapterindex=4&pageindex=2)".
     */
    fun buildRecentReadPush(): PushMessage? {
        val bookName = this.bookName
        val chapterName = this.chapterName
        if (bookName.isNotBlank() && chapterName.isNotBlank()) {
            try {
                // With no basic info loaded, the message carries an empty image URL.
                val bookCoverUrl = bookBasicInfo?.imgUrl ?: ""
                val promptText = resources.getString(R.string.bookstore_recent_read_continue)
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

    private fun switchProgressDialog() {
        // The progress dialog is closed before the loading dialog appears, so the two are never
        // shown together.
        progressDialog.dismiss()
        loadingDialog.show()
    }

    fun sometimesNaive() {
        val task = readingTimeResult.readGetPointTask

        // Nothing is shown without a task. An existing fragment is updated in place rather than
        // shown a second time.
        if (task != null) {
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
}

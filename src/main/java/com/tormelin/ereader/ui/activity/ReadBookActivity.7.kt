package com.tormelin.ereader.ui.activity

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.tormelin.app.ereader.R
import com.tormelin.component.widgets.dialog.SimpleProgressDialog
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.util.SystemUtil
import com.tormelin.ereader.core.util.ToastUtil
import com.tormelin.ereader.model.Chapter
import com.tormelin.ereader.model.LocalNdActionExtraParams
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.tormelin.ereader.readerengine.model.ReadPageChapterInfo
import com.tormelin.ereader.readerengine.page.APageLoader
import com.tormelin.ereader.readerengine.page.PageView
import com.tormelin.ereader.readerengine.page.TxtChapter
import com.tormelin.ereader.readerengine.popupwindow.ReadAdjustMarginPopView
import com.tormelin.ereader.repository.UserRepository
import com.tormelin.ereader.repository.biz.ReadBookDataManager
import com.tormelin.ereader.sharedprefs.AppPreferencesHelper
import com.tormelin.ereader.ui.fragment.BindEmailDialogFragment
import com.tormelin.ereader.ui.fragment.BulkBuyDialogFragment
import com.tormelin.ereader.ui.fragment.CommentPrivacyDialogFragment
import com.tormelin.ereader.ui.fragment.FixedPriceDialogFragment
import com.tormelin.ereader.util.NdActionUtil
import java.util.ArrayList
import kotlin.math.max

class ReadBookActivity : BaseBizActivity(), View.OnTouchListener,
    View.OnClickListener, BulkBuyDialogFragment.OnBulkBuyDialogFragmentListener,
    FixedPriceDialogFragment.FixedPriceDialogFragmentListener {
    //阅读器数据对象
    lateinit var bookInfo: ReadPageBookInfo
    //加载框
    lateinit var progressDialog: SimpleProgressDialog

    lateinit var activityRootContainer: FrameLayout
    lateinit var adContainer: FrameLayout
    lateinit var footerAdContainer: FrameLayout
    var adView: View? = null
    lateinit var maskView2: View
    lateinit var adjustMarginPopView: ReadAdjustMarginPopView

    lateinit var pageView: PageView
    var autoContinueState = false
    var currentChapterIndex: Int = 0
    var coolingFinishedShown = false
    var pageLoaded = false
    lateinit var leftImageView: ImageView
    lateinit var backBtn: ImageView
    lateinit var rightImageView: ImageView
    //阅读器加载封装类
    var pageLoader: APageLoader? = null
    val readBookControl: ReadBookControl
    var bookId: String = ""

    var chapterPageIndex: Int = 0
    var chapterIndex3: Int = 0
    lateinit var chapterKey: String

    /**
     * Copies the saved position into bookInfo before the loader is reused or built, so both paths
     * start from chapterIndex3 and chapterPageIndex.
     */
    fun initReader() {
        bookInfo.currentChapterIndex = chapterIndex3
        bookInfo.currentChapterPageIndex = chapterPageIndex
        applyReadSettings(false)
        // 已有加载器时只刷新书籍信息并跳转到当前位置
        if (pageLoader != null) {
            pageLoader?.setBookInfo(bookInfo)
            pageLoader?.skipToChapterPage(chapterIndex3, chapterPageIndex)
            return
        }
        pageView.setTouchListener(object : PageView.TouchListener {
            override fun onCenterClick() {
                toggleReadMenu()
            }

            override fun onPageTouchDown() {
            }

            override fun onPageTouchUp() {
                refreshReadState()
            }

            override fun onPageScrollStart() {
                floatingIconView.visibility = View.INVISIBLE
                floatingBadgeView.visibility = View.INVISIBLE
                longPressPopView.visibility = View.INVISIBLE
            }
        })
        // setPageSize may return null, so the loader is only used through safe calls.
        val loader = pageView.setPageSize(this, bookInfo
            , object : APageLoader.Callback {
                override fun onChapterReady() {
                    this@ReadBookActivity.onChapterReady()
                }

                override fun onNoPreviousChapter() {
                    ToastUtil.showToast(this@ReadBookActivity, R.string.no_previous_chapter, 1)
                }

                override fun onChaptersAdded(chapters: ArrayList<ReadPageChapterInfo>) {
                    bookInfo.addChapters(chapters)
                }

                override fun getChapterCount(): Int {
                    return bookInfo.chapterCount
                }

                override fun onEndOfBook() {
                    val page = viewModel.endBookPage
                    if (page?.channel != null) {
                        EndBookRecommendActivity.openEndBookRecommend(
                            this@ReadBookActivity,
                            bookId,
                            page
                        )
                    } else {
                        // The recommend screen takes precedence when the end page has a channel.
                        // Without one, changeBook's reading link is opened. If neither exists,
                        // only the "no next chapter" toast is shown.
                        page?.changeBook?.let { book ->
                            NdActionUtil.handleAction(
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
                            1
                        )
                    }
                }

                override fun onChapterSwitched(chapterIndex: Int) {
                    viewModel.loadChapter(bookInfo.id, chapterId, bookTag)
                    if (chapterIndex != startChapterIndex) {
                        // readDurations is keyed by the chapter index as a string. While a chapter
                        // is open, its value is the start time in ms. On leaving, the value
                        // becomes whole seconds rounded to nearest, e.g. start 1,000,000 and now
                        // 1,012,600 give (12,600 + 500) / 1000 = 13.
                        if (readDurations.containsKey(startChapterIndex.toString())) {
                            readDurations[startChapterIndex.toString()] =
                                (System.currentTimeMillis() - readDurations[startChapterIndex.toString()]!!.toLong() + 500) / 1000
                        } else {
                            readDurations[startChapterIndex.toString()] = 0L
                        }
                    }
                    // Restarts the clock for the chapter just entered, overwriting any earlier
                    // seconds total kept under the same key.
                    readDurations[chapterIndex.toString()] = System.currentTimeMillis()
                    if (!this@ReadBookActivity.getFullScreen() || chapterIndex != startChapterIndex) {
                        setTtsPlaying(true)
                        viewModel.updateChapter(bookId, chapterIndex)
                    }
                    setChapterPosition(chapterIndex)
                    // With no chapter list or an index past chapterCount, this stops before
                    // chapterId and the referrer are touched, so both keep the previous chapter's
                    // values.
                    if (bookInfo.getReadPageChapterInfoList().isEmpty() || chapterIndex >= bookInfo.chapterCount) {
                        return
                    }
                    //获取章节目录相关的信息
                    val chapterInfo: ReadPageChapterInfo? = getChapterInfo(chapterIndex)
                    // Falls back to "" if the chapter info, its chapter, or the id is null, so
                    // chapterId is never null.
                    chapterId =
                        if (chapterInfo != null && chapterInfo.chapter != null && chapterInfo.chapter.id != null) chapterInfo.chapter.id else ""
                    setReferrer(if (chapterInfo != null && chapterInfo.chapter != null && chapterInfo.chapter.chapterName != null) chapterInfo.chapter.chapterName else "")

                    if (chapterInfo != null) {
                        if (chapterInfo.previewPage == null) {
                            ReadBookDataManager.markChapterRead(chapterInfo.chapter.id)
                            // The end-page request is made only at or after startChapterIndex. It
                            // is skipped when the chapter already has an effective
                            // chapterEndPushPage.
                            if (chapterIndex >= this@ReadBookActivity.startChapterIndex) {
                                if (chapterInfo.chapterEndPushPage == null || !chapterInfo.chapterEndPushPage.isEffective) {
                                    viewModel.loadBookEndPage(
                                        bookId,
                                        chapterId,
                                        this@ReadBookActivity.chapterIndex,
                                        startChapterIndex
                                    )
                                }
                            }
                        } else {
                            viewModel.loadPreview(chapterInfo.bookId, chapterInfo.chapter.id)
                            // Book info is requested only once per activity, while bookLoaded is
                            // still false.
                            if (!this@ReadBookActivity.bookLoaded) {
                                setSubscribing(true)
                                viewModel.loadBookInfo(bookId)
                            }
                        }
                        if (chapterInfo.previewPage == null) {
                            setMenuVisible(false)
                        } else if (chapterInfo.previewPage.uiType == 0
                            && !chapterInfo.previewPage.isMoneyEnough
                            && !this@ReadBookActivity.ttsPlaying
                        ) {
                            setMenuVisible(true)
                            viewModel.showPreviewShop(
                                chapterInfo.bookId,
                                chapterInfo.chapter.id,
                                if (chapterInfo.previewPage.previewInfo.newShopInfo != null &&
                                    chapterInfo.previewPage.previewInfo.newShopInfo.halfScreenCollectInfo != null
                                )
                                    chapterInfo.previewPage.previewInfo.newShopInfo.halfScreenCollectInfo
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
                    run {
                        bottomPopView.readProgressView.let {
                            // Page indices run 0..totalPages-1. For example, 5 pages give max 4.
                            // Clamping keeps max at 0 when totalPages is 0.
                            it.max = max(0, totalPages - 1)
                            it.progress = 0
                            // Seeking is disabled while the chapter is loading or failed. Before
                            // pageLoader is assigned, both checks see null and the bar stays
                            // enabled.
                            it.isEnabled =
                                pageLoader?.status != TxtChapter.Status.LOADING && pageLoader?.status != TxtChapter.Status.ERROR
                        }
                    }
                }

                override fun onPageChanged(chapterIndex: Int, pageIndex: Int) {
                    // 设置阅读器的章节位置
                    setChapterPosition(chapterIndex)
                    pageTurnMode = pageIndex
                    // 更新书籍信息中的当前章节索引和页索引
                    bookInfo.currentChapterIndex = chapterIndex
                    bookInfo.currentChapterPageIndex = pageIndex

                    viewModel.loadChapter(bookInfo.id, chapterId, bookTag)
                    onPageReady()
                    updatePageInfo()
                    onPageDismiss()
                    // Posted rather than set directly, so the progress is applied on a later turn
                    // of the UI queue.
                    bottomPopView.readProgressView.post {
                        // 更新读书进度条
                        bottomPopView.readProgressView.progress = pageIndex
                    }

                    // 如果正在加载页面并且当前章节索引大于章节索引2，则更新章节索引2
                    if (isLoadingPage && chapterIndex > this@ReadBookActivity.chapterIndex2) {
                        this@ReadBookActivity.chapterIndex2 = chapterIndex
                    }

                    val page = pageLoader?.currentPage
                    // 如果当前页面不为空且是当前章节的第一页，则进行阅读冻结
                    if (page != null && page.chapterInfo != null && page.chapterInfo.isFirstPage
                        && !isAdPreloaded
                    ) {
                        // This only sets freezing. Nothing in this callback clears it.
                        freezing = true
                    }
                    checkPageState()
                }

                override fun onChapterPageCountReady(chapterIndex: Int, chapter: Chapter?) {
                    setPageCountReady(true)
                    this@ReadBookActivity.pendingSeekIndex = CurrentPageNumber
                }

                override fun onPageRefreshRequested() {
                    updateReadPage(true)
                }

                override fun onLoadComplete() {
                    onPageReady()
                    updatePageInfo()
                }

            })
        // Assigned before startLoad so callbacks fired during loading read this loader through
        // pageLoader.
        this.pageLoader = loader
        loader?.setDisplayConfig(SystemUtil.getDisplayConfig(this))
        pageLoader?.startLoad()
        // Deferred to a later turn of the UI queue instead of running inside initReader.
        activityRootContainer.post { onReaderLayoutReady() }
    }


    fun openWriteComment() {
        // Gates run in order: login first, then, only when CDConfigs.isAbroad is true, the email
        // check and the privacy check. Each dialog shown returns before the comment screen opens.
        if (!UserRepository.getInstance().isLoggedIn) {
            BindPhoneActivity.openBindPhone(this)
        } else {
            if (CDConfigs.isAbroad) {
                if (UserRepository.getInstance().isEmailBound) {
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
}

package com.tormelin.ereader.readerengine.page

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Rect
import android.util.DisplayMetrics
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import com.tormelin.ereader.ads.AdManager
import com.tormelin.ereader.model.Chapter
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.readerengine.animation.PageAnimation
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.tormelin.ereader.readerengine.model.ReadPageChapterInfo
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterPayHintTxtLine
import com.tormelin.ereader.ui.activity.ReadBookActivity
import com.tormelin.ereader.viewmodel.ReadBookViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Loads a book into the page view: gets the chapter list and each chapter's text through
 * [ReadBookViewModel] in the activity's lifecycle scope, lays the text into pages for the view's
 * size and [ReadBookControl]'s settings, keeps the current chapter and page, and reports to
 * [Callback]. Made by [PageView.setPageSize].
 */
class APageLoader internal constructor(
    private val pageView: PageView,
    private val activity: Activity,
    private var bookInfo: ReadPageBookInfo,
    private val callback: Callback,
) {

    interface Callback {
        fun onChapterReady()
        fun onNoPreviousChapter()
        fun onChaptersAdded(chapters: ArrayList<ReadPageChapterInfo>)
        fun getChapterCount(): Int
        fun onEndOfBook()
        fun onChapterSwitched(chapterIndex: Int)
        fun getChapterInfo(chapterIndex: Int): ReadPageChapterInfo?
        fun onChapterPagesCounted(totalPages: Int)
        fun onPageChanged(chapterIndex: Int, pageIndex: Int)
        fun onChapterPageCountReady(chapterIndex: Int, chapter: Chapter?)
        fun onPageRefreshRequested()
        fun onLoadComplete()
    }

    private val control = ReadBookControl.getInstance()
    private val viewModel: ReadBookViewModel by lazy {
        ViewModelProvider(activity as ViewModelStoreOwner)[ReadBookViewModel::class.java]
    }
    private val chapters = HashMap<Int, TxtChapter>()
    private var chapterPos = 0
    private var pagePos = 0

    /** The page to show once the current chapter is ready; [LAST_PAGE] for its last one. */
    private var wantedPage = 0

    /** The chapter last reported through onChapterSwitched. */
    private var shownChapter = -1
    private var loadJob: Job? = null
    private var laidPortrait = true

    /** The chapter-end banners made, destroyed with the loader. */
    private val endAds = ArrayList<View>()

    /** The page-turn mode; every mode turns plainly for now. */
    var pageMode: PageAnimation.Mode = PageAnimation.Mode.getPageMode(control.pageMode())
        private set

    /** The current chapter's status; LOADING until it is known. */
    val status: TxtChapter.Status
        get() = chapters[chapterPos]?.status ?: TxtChapter.Status.LOADING

    /** Gets the chapter list if the book has none, then opens the book's current chapter and page. */
    fun startLoad() {
        control.setPageLoader(this)
        control.isReadPageActive = true
        if (callback.getChapterCount() > 0) {
            openChapter(bookInfo.currentChapterIndex, bookInfo.currentChapterPageIndex)
            return
        }
        chapterPos = bookInfo.currentChapterIndex
        loadJob?.cancel()
        loadJob = (activity as LifecycleOwner).lifecycleScope.launch {
            val list = try {
                viewModel.fetchChapterList(bookInfo.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (list.isNullOrEmpty()) {
                chapters[chapterPos] = TxtChapter(chapterPos, bookInfo.name ?: "").also {
                    it.status = TxtChapter.Status.ERROR
                    it.pages = listOf(TxtPage(emptyList(), null))
                }
                pageView.invalidate()
                callback.onLoadComplete()
                return@launch
            }
            callback.onChaptersAdded(list)
            openChapter(bookInfo.currentChapterIndex, bookInfo.currentChapterPageIndex)
        }
    }

    /** Another book (or the same one again): a new book drops what was loaded and loads it. */
    fun setBookInfo(bookInfo: ReadPageBookInfo) {
        val sameBook = bookInfo.id == this.bookInfo.id
        this.bookInfo = bookInfo
        if (!sameBook) {
            chapters.clear()
            shownChapter = -1
            startLoad()
        } else {
            // A preview whose chapter has since been bought loads again, as its text.
            chapters.entries.removeAll { (index, chapter) ->
                chapter.isPreview && bookInfo.getChapterByChapterIndex(index)?.chapter?.downloadUrl != null
            }
        }
    }

    /** Sets the display the pages are laid out for (its density). */
    fun setDisplayConfig(displayMetrics: DisplayMetrics) {
        pageView.displayMetrics = displayMetrics
        relayout()
    }

    fun skipToChapterPage(chapterIndex: Int, pageIndex: Int) {
        val chapter = chapters[chapterIndex]
        if (chapterIndex == chapterPos && chapter?.status == TxtChapter.Status.FINISH) {
            setPageIndex(pageIndex)
        } else {
            openChapter(chapterIndex, pageIndex)
        }
    }

    // ---- turning ----

    /** The next page, the next chapter's first, or onEndOfBook after the last; false if it stays. */
    fun nextPage(): Boolean {
        val chapter = chapters[chapterPos] ?: return false
        if (chapter.status == TxtChapter.Status.LOADING) return false
        // A chapter end that came since goes on the last page; the pages of text stay as they are.
        if (endStale(chapter)) layoutChapter(chapter)
        if (pagePos < chapter.pages.size - 1) {
            pagePos++
            notifyPage()
            return true
        }
        if (chapterPos < callback.getChapterCount() - 1) {
            openChapter(chapterPos + 1, 0)
            return true
        }
        callback.onEndOfBook()
        return false
    }

    /** The previous page, the previous chapter's last, or onNoPreviousChapter at the first; false if it stays. */
    fun prevPage(): Boolean {
        val chapter = chapters[chapterPos] ?: return false
        if (chapter.status == TxtChapter.Status.LOADING) return false
        if (pagePos > 0) {
            pagePos--
            notifyPage()
            return true
        }
        if (chapterPos > 0) {
            openChapter(chapterPos - 1, LAST_PAGE)
            return true
        }
        callback.onNoPreviousChapter()
        return false
    }

    fun onPreviousChapterClick() {
        if (chapterPos > 0) openChapter(chapterPos - 1, 0) else callback.onNoPreviousChapter()
    }

    fun onNextChapterClick() {
        if (chapterPos < callback.getChapterCount() - 1) openChapter(chapterPos + 1, 0) else callback.onEndOfBook()
    }

    /** Shows page [pageIndex] of the current chapter (clamped); null does nothing. */
    fun setPageIndex(pageIndex: Int?) {
        val chapter = chapters[chapterPos] ?: return
        if (pageIndex == null || chapter.status == TxtChapter.Status.LOADING) return
        pagePos = pageIndex.coerceIn(0, (chapter.pages.size - 1).coerceAtLeast(0))
        notifyPage()
    }

    /** The seek bar's page. */
    fun onPageSelected(pageNum: Int) = setPageIndex(pageNum)

    // ---- position ----

    fun currentPage(): TxtPage? = chapters[chapterPos]?.pages?.getOrNull(pagePos)

    /** The previous chapter's last page, if it is loaded. */
    fun getPrevChapterPage(): TxtPage? = chapters[chapterPos - 1]?.pages?.lastOrNull()

    /** The next chapter's first page, if it is loaded. */
    fun getNextChapterPage(): TxtPage? = chapters[chapterPos + 1]?.pages?.firstOrNull()

    fun getCurrentChapterPos(): Int = chapterPos

    fun getCurrentPagePos(): Int = pagePos

    internal fun currentChapter(): TxtChapter? = chapters[chapterPos]

    // ---- settings and redraws ----

    /** Whether the pages were laid out for this orientation and the view's size and settings. */
    fun isLayoutValid(isPortrait: Boolean): Boolean {
        val chapter = chapters[chapterPos] ?: return true
        return isPortrait == laidPortrait && chapter.layoutKey == pageView.layoutKey()
    }

    /** Lays the current chapter out again where the view's size or the settings changed, keeping its place. */
    fun relayout() {
        val chapter = chapters[chapterPos] ?: return
        if (chapter.status == TxtChapter.Status.LOADING) return
        val key = pageView.layoutKey() ?: return
        if (chapter.layoutKey == key) {
            pageView.invalidate()
            return
        }
        val offset = chapter.pages.getOrNull(pagePos)?.lines?.firstOrNull { it.offset >= 0 }?.offset
        // A last page without text (a chapter end's own) stays the last.
        val atEnd = pagePos == chapter.pages.size - 1
        layoutChapter(chapter)
        wantedPage = if (offset == null) (if (atEnd) LAST_PAGE else pagePos) else
            chapter.pages.indexOfLast { page -> page.lines.any { it.offset in 0..offset } }.coerceAtLeast(0)
        showChapter(chapter)
    }

    fun onSettingChanged() = relayout()

    fun onDismissSettings() = relayout()

    fun refreshStyle() = relayout()

    /** The typeface changed: the widths did too, so every chapter is laid out again. */
    fun refreshFont() {
        chapters.values.forEach { it.layoutKey = null }
        relayout()
    }

    fun onPageModeChanged(mode: PageAnimation.Mode) {
        pageMode = mode
        pageView.invalidate()
    }

    fun onAdjustMarginStart() = refresh()

    /**
     * Draws the current page again. On a chapter's last page, a chapter end the reader has since been
     * given is laid out at once; elsewhere it waits for the next turn, so a selection stays.
     */
    fun refresh() {
        val chapter = chapters[chapterPos]
        if (chapter != null && endStale(chapter) && pagePos == chapter.pages.size - 1) {
            chapter.layoutKey = null
            relayout()
        } else {
            pageView.invalidate()
        }
    }

    /** The chapter was laid out with another end than the reader now holds for it. */
    private fun endStale(chapter: TxtChapter) =
        chapter.layoutKey != null && chapter.endPush !== callback.getChapterInfo(chapter.chapterIndex)?.chapterEndPushPage

    fun refreshPage() = refresh()

    fun invalidatePage() = refresh()

    fun invalidatePages() = refresh()

    fun updateCurrentPage() = refresh()

    fun updateReadPage() = refresh()

    fun refreshPageContent() = refresh()

    fun refreshChapterEnd() = refresh()

    fun clearTargetedCountDown() = refresh()

    fun onBuyCanceled() = refresh()

    /** Drops every chapter's text (a purchase may have opened some) and loads the current one again. */
    fun reload() {
        loadJob?.cancel()
        chapters.clear()
        if (callback.getChapterCount() == 0) startLoad() else openChapter(chapterPos, pagePos)
    }

    fun clearPageLoader() = reload()

    /** Stops a load that runs; the chapter loads again when it is next opened. */
    fun stop() {
        loadJob?.cancel()
        chapters.values.removeAll { it.status == TxtChapter.Status.LOADING }
    }

    fun hide() {
        pageView.clearSelect()
    }

    fun destroy() {
        loadJob?.cancel()
        endAds.forEach { AdManager.destroyAdView(it) }
        endAds.clear()
        chapters.clear()
        control.isReadPageActive = false
        control.setPageLoader(null)
    }

    // ---- loading ----

    private fun openChapter(chapterIndex: Int, pageIndex: Int) {
        val count = callback.getChapterCount()
        if (count <= 0) return
        val target = chapterIndex.coerceIn(0, count - 1)
        val loading = chapters[target]
        if (target == chapterPos && loading?.status == TxtChapter.Status.LOADING) {
            wantedPage = pageIndex
            return
        }
        chapterPos = target
        pagePos = 0
        wantedPage = pageIndex
        val cached = chapters[target]
        if (cached != null && cached.status == TxtChapter.Status.FINISH) {
            showChapter(cached)
            return
        }
        val info = callback.getChapterInfo(target) ?: return
        val chapter = TxtChapter(target, info.chapter.chapterName)
        chapters[target] = chapter
        pageView.clearSelect()
        pageView.invalidate()
        loadJob?.cancel()
        loadJob = (activity as LifecycleOwner).lifecycleScope.launch {
            val text = try {
                viewModel.fetchChapterText(info)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            chapter.text = text
            chapter.isPreview = info.previewPage != null
            chapter.status = if (text == null) TxtChapter.Status.ERROR else TxtChapter.Status.FINISH
            if (chapters[target] === chapter && chapterPos == target) showChapter(chapter)
        }
    }

    /** Lays the chapter out if needed and shows page [wantedPage], with the callbacks in their order. */
    private fun showChapter(chapter: TxtChapter) {
        if (!layoutChapter(chapter)) {
            pageView.invalidate()
            return
        }
        pagePos = if (wantedPage == LAST_PAGE) chapter.pages.size - 1 else wantedPage.coerceIn(0, chapter.pages.size - 1)
        wantedPage = pagePos
        if (shownChapter != chapterPos) {
            shownChapter = chapterPos
            callback.onChapterSwitched(chapterPos)
        }
        callback.onChapterPagesCounted(chapter.pages.size)
        callback.onChapterPageCountReady(chapterPos, callback.getChapterInfo(chapterPos)?.chapter)
        callback.onChapterReady()
        notifyPage()
        callback.onLoadComplete()
    }

    /** Lays the chapter into pages for the view as it is now; false while the view has no size. */
    private fun layoutChapter(chapter: TxtChapter): Boolean {
        val key = pageView.layoutKey() ?: return false
        if (chapter.layoutKey == key && !endStale(chapter)) return true
        laidPortrait = activity.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
        val area = pageView.textArea()
        val index = chapter.chapterIndex
        if (chapter.status != TxtChapter.Status.FINISH) {
            chapter.pages = listOf(TxtPage(emptyList(), TxtPage.ChapterInfo(index, 0, 1)))
        } else {
            val info = callback.getChapterInfo(index)
            chapter.endPush = info?.chapterEndPushPage
            val end = chapter.endPush?.takeIf { it.isEffective && !chapter.isPreview && info != null }?.let {
                ChapterEndLayout.lines(activity, pageView, info!!, it, bookInfo, area.width().toInt(), endAds)
            }
            val reserve = if (chapter.isPreview) area.height() * PAY_HINT_SHARE else (end?.second ?: 0).toFloat().coerceAtMost(area.height())
            val result = PageLayout.layout(
                chapter.title, chapter.text ?: "", pageView.titlePaint, pageView.textPaint,
                area.width(), area.height(), control.lineSpacing / 10f, reserve, pageView.coveredBottom.toFloat(),
            )
            val count = result.pages.size
            chapter.pages = result.pages.mapIndexed { i, lines ->
                val payHint = if (chapter.isPreview && i == count - 1) {
                    val top = area.top + result.reservedTop
                    ChapterPayHintTxtLine(
                        activity,
                        Rect(area.left.toInt(), top.toInt(), area.right.toInt(), (top + reserve).toInt()),
                        info, bookInfo.closeRechargeBuyNowInfoManual,
                    )
                } else null
                val chapterEnd = end?.first?.takeIf { i == count - 1 }
                    ?.also { ChapterEndLayout.place(it, area.left.toInt(), (area.top + result.reservedTop).toInt()) }
                TxtPage(lines, TxtPage.ChapterInfo(index, i, count), payHint, chapterEnd)
            }
        }
        chapter.layoutKey = key
        return true
    }

    /** The view got its size or a new one. */
    internal fun onViewSizeChanged() {
        val chapter = chapters[chapterPos] ?: return
        if (chapter.status == TxtChapter.Status.LOADING) return
        if (chapter.layoutKey == null) showChapter(chapter) else relayout()
    }

    private fun notifyPage() {
        pageView.clearSelect()
        pageView.invalidate()
        callback.onPageChanged(chapterPos, pagePos)
        // The reader hides its bottom bar for the chapter-end lines and reports the task entry seen.
        (activity as? ReadBookActivity)?.let { reader ->
            ReadBookActivity.onHideReadBottomTaskOnChapterEnd(reader)
            if (currentPage()?.popupTaskEntryLine() != null) ReadBookActivity.onPopupTaskExposure(reader)
        }
    }

    private companion object {
        const val LAST_PAGE = Int.MAX_VALUE

        /** The share of the text area kept for the pay hint on a locked chapter's last page. */
        const val PAY_HINT_SHARE = 0.45f
    }
}

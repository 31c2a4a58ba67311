package com.tormelin.ereader.readerengine.page

import android.graphics.RectF
import com.tormelin.ereader.readerengine.page.additionalpage.AdFlagTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.AdTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndBookRecommendTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndRechargeCoinItemTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndRechargeCoinsBundleTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndRechargeSvipTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndTextLinkTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterPayHintTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.RemoveAdTxtLine

/**
 * One page of a chapter: its text lines and, on a locked chapter's last preview page, the place
 * of the pay hint. The chapter-end lines are not laid out yet, so their accessors give null.
 */
class TxtPage(
    val lines: List<TxtLine>,
    val chapterInfo: ChapterInfo?,
    private val payHint: ChapterPayHintTxtLine? = null,
) {

    /** Where the page stands in its chapter. */
    class ChapterInfo(val chapterIndex: Int, val pageIndex: Int, val pageCount: Int) {
        val isFirstPage: Boolean
            get() = pageIndex == 0
        val isLastPage: Boolean
            get() = pageIndex == pageCount - 1
    }

    fun payHintLine(): ChapterPayHintTxtLine? = payHint

    fun rechargeCoinsBundleLine(): ChapterEndRechargeCoinsBundleTxtLine? = null

    fun rechargeCoinItemLine(): ChapterEndRechargeCoinItemTxtLine? = null

    fun rechargeSvipLine(): ChapterEndRechargeSvipTxtLine? = null

    fun bookRecommendLine(): ChapterEndBookRecommendTxtLine? = null

    fun textLinkRecommendLine(): ChapterEndTextLinkTxtLine? = null

    fun adFlagLine(): AdFlagTxtLine? = null

    fun adLine(): AdTxtLine? = null

    fun removeAdLine(): RemoveAdTxtLine? = null

    fun chapterEndAdLine(): AdTxtLine? = adLine()

    fun chapterEndBookRecommendLine(): ChapterEndBookRecommendTxtLine? = bookRecommendLine()

    fun chapterEndTextLinkLine(): ChapterEndTextLinkTxtLine? = textLinkRecommendLine()

    fun chapterEndRechargeLine(): ChapterEndRechargeCoinsBundleTxtLine? = rechargeCoinsBundleLine()

    /** The page has no task entry line yet, so there is nothing to refresh. */
    fun refreshPopupTaskEntry() {}
}

/**
 * One laid-out line: its text, whether it belongs to the chapter title, its top in px from the top
 * of the text area, and where its text starts in the chapter text (-1 for a title line).
 */
class TxtLine(val text: String, val isTitle: Boolean, val top: Float, val offset: Int)

/**
 * One character drawn on the page view: its place in the view and in the chapter text (-1 in the
 * title), and its order on the page.
 */
class TxtChar(val char: Char, val index: Int, val offset: Int, val rect: RectF)

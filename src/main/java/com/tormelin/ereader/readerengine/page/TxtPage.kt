package com.tormelin.ereader.readerengine.page

import android.graphics.RectF
import com.tormelin.ereader.readerengine.page.additionalpage.AdFlagTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.AdTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndBookRecommendTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndLines
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndRechargeCoinItemTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndRechargeCoinsBundleTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndRechargeSvipTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndTextLinkTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterPayHintTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.PopupTaskEntryTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.RemoveAdTxtLine

/**
 * One page of a chapter: its text lines and, on a locked chapter's last preview page, the place
 * of the pay hint; on a free chapter's last page, the lines of the chapter's end below the text.
 */
class TxtPage(
    val lines: List<TxtLine>,
    val chapterInfo: ChapterInfo?,
    private val payHint: ChapterPayHintTxtLine? = null,
    private val chapterEnd: ChapterEndLines? = null,
) {

    /** Where the page stands in its chapter. */
    class ChapterInfo(val chapterIndex: Int, val pageIndex: Int, val pageCount: Int) {
        val isFirstPage: Boolean
            get() = pageIndex == 0
        val isLastPage: Boolean
            get() = pageIndex == pageCount - 1
    }

    fun payHintLine(): ChapterPayHintTxtLine? = payHint

    fun rechargeCoinsBundleLine(): ChapterEndRechargeCoinsBundleTxtLine? = chapterEnd?.coinsBundle

    fun rechargeCoinItemLine(): ChapterEndRechargeCoinItemTxtLine? = chapterEnd?.coinItem

    fun rechargeSvipLine(): ChapterEndRechargeSvipTxtLine? = chapterEnd?.svip

    fun bookRecommendLine(): ChapterEndBookRecommendTxtLine? = chapterEnd?.bookRecommend

    fun textLinkRecommendLine(): ChapterEndTextLinkTxtLine? = chapterEnd?.textLink

    fun adFlagLine(): AdFlagTxtLine? = chapterEnd?.adFlag

    fun adLine(): AdTxtLine? = chapterEnd?.ad

    fun removeAdLine(): RemoveAdTxtLine? = chapterEnd?.removeAd

    fun chapterEndAdLine(): AdTxtLine? = adLine()

    fun chapterEndBookRecommendLine(): ChapterEndBookRecommendTxtLine? = bookRecommendLine()

    fun chapterEndTextLinkLine(): ChapterEndTextLinkTxtLine? = textLinkRecommendLine()

    fun chapterEndRechargeLine(): ChapterEndRechargeCoinsBundleTxtLine? = rechargeCoinsBundleLine()

    fun popupTaskEntryLine(): PopupTaskEntryTxtLine? = chapterEnd?.popupTaskEntry

    /** Draws the task entry again, with the entry's words as they are now. */
    fun refreshPopupTaskEntry() {
        chapterEnd?.popupTaskEntry?.refresh()
    }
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

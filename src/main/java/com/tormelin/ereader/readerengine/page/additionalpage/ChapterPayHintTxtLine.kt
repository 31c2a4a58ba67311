package com.tormelin.ereader.readerengine.page.additionalpage

import android.content.Context
import android.graphics.Rect
import com.tormelin.ereader.readerengine.model.ReadPageChapterInfo

/**
 * The pay hint's place at the end of a locked chapter's preview ([rect], in the page view's
 * coordinates) and the pay hint shown there for [chapterInfo].
 */
class ChapterPayHintTxtLine(
    private val context: Context,
    val rect: Rect,
    private val chapterInfo: ReadPageChapterInfo? = null,
    private val buyNowClosed: Boolean = false,
) {

    private var view: ChapterPayHintView? = null

    fun payHintView(): ChapterPayHintView =
        view ?: ChapterPayHintView(context, chapterInfo, buyNowClosed).also {
            it.lineRect.set(rect)
            view = it
        }

    fun isShowing(): Boolean = view?.isShown == true

    fun updateCostKeys(costKeys: ArrayList<String>) {
        payHintView().updateCostKeys(costKeys)
    }

    fun setWatchAdTaskPercent(percent: Float) {
        payHintView().setWatchAdTaskPercent(percent)
    }
}

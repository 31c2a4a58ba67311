package com.tormelin.ereader.readerengine.page.additionalpage

import android.content.Context
import android.graphics.Rect

/**
 * The pay hint's place at the end of a locked chapter's preview: for now only the room kept for
 * it ([rect], in the page view's coordinates) and an empty view there.
 */
class ChapterPayHintTxtLine(private val context: Context, val rect: Rect) {

    private var view: AdditionalTxtLineView? = null

    fun payHintView(): AdditionalTxtLineView =
        view ?: AdditionalTxtLineView(context).also {
            it.lineRect.set(rect)
            view = it
        }

    fun isShowing(): Boolean = view?.isShown == true

    fun updateCostKeys(costKeys: ArrayList<String>) {}

    fun setWatchAdTaskPercent(percent: Float) {}
}

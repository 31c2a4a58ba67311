package com.tormelin.ereader.readerengine.page.additionalpage

import android.content.Context
import android.graphics.Rect
import android.widget.FrameLayout

/**
 * A view shown over the page view in place of a line of the page (the pay hint, a chapter-end
 * offer); [lineRect] is its place in the page view's coordinates.
 */
open class AdditionalTxtLineView(context: Context) : FrameLayout(context) {

    val lineRect = Rect()

    /** Restyles the view for the current theme. */
    open fun updateTheme() {}
}

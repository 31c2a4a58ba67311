/*
 * Places each line view at its lineRect. setViews keeps or swaps the children, onMeasure gives
 * each child exactly its rect's size, and onLayout puts it there, while the container itself takes
 * its size from its parent's spec.
 */
package com.tormelin.ereader.readerengine.page.additionalpage

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Lays the current page's line views over the page view, each at its line's place. It covers the
 * page view exactly, so their coordinates agree.
 */
class AdditionalViewContainer(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    fun setViews(views: ArrayList<AdditionalTxtLineView>) {
        // Same views in the same order: only lay out again, so moved rects apply without detaching
        // and reattaching the views, which would rerun their attach and detach work.
        if (childCount == views.size && views.indices.all { getChildAt(it) === views[it] }) {
            requestLayout()
            return
        }
        removeAllViews()
        views.forEach { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            addView(view)
        }
    }

    fun clearViews() {
        removeAllViews()
    }

    fun updateTheme() {
        for (i in 0 until childCount) {
            (getChildAt(i) as? AdditionalTxtLineView)?.updateTheme()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val rect = (child as? AdditionalTxtLineView)?.lineRect ?: continue
            child.measure(
                MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY),
            )
        }
        // The container's own size comes from the spec, never from its children.
        setMeasuredDimension(
            View.getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            View.getDefaultSize(suggestedMinimumHeight, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val rect = (child as? AdditionalTxtLineView)?.lineRect ?: continue
            child.layout(rect.left, rect.top, rect.right, rect.bottom)
        }
    }
}

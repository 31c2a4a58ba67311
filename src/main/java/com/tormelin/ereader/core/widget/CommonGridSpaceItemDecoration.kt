/*
 * Sets spacing around each cell of a grid RecyclerView by splitting the horizontal gap among the
 * columns, so every cell has the same width. Offsets are in dp when mUnit is 1, converted with
 * DisplayUtil and the application context, and raw pixels otherwise; mIncludeEdge decides whether
 * the outer edges also get spacing.
 */
package com.tormelin.ereader.core.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.ereader.core.business.CDApplication
import com.tormelin.ereader.core.util.DisplayUtil

/**
 * GridView的默认分割线ItemDecoration
 * mUnit: 1 = dp, 其它 = px
 */
class CommonGridSpaceItemDecoration(
    private val mSpanCount: Int,
    private val mTopBottom: Int = 0,
    private val mLeftRight: Int = 0,
    private val mUnit: Int = 1,
    private val mIncludeEdge: Boolean = false
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = parent.getChildAdapterPosition(view)
        // The column comes from the adapter position, so each item is treated as taking exactly
        // one span.
        val column = position % mSpanCount
        val heightOffset = if (mUnit == 1) {
            DisplayUtil.dpToPx(CDApplication.appContext, mTopBottom)
        } else {
            mTopBottom
        }
        val widthOffset = if (mUnit == 1) {
            DisplayUtil.dpToPx(CDApplication.appContext, mLeftRight)
        } else {
            mLeftRight
        }
        if (mIncludeEdge) {
            // For example, with 3 columns and a 30 px gap, columns 0, 1 and 2 get left/right
            // offsets of 30/10, 20/20 and 10/30, so each outer edge and each inner gap is 30.
            outRect.left = widthOffset - column * widthOffset / mSpanCount
            outRect.right = (column + 1) * widthOffset / mSpanCount
            if (position < mSpanCount) {
                outRect.top = heightOffset
            }
            outRect.bottom = heightOffset
        } else {
            // For example, with 3 columns and a 30 px gap, columns 0, 1 and 2 get 0/20, 10/10 and
            // 20/0, so the outer edges get nothing and each inner gap is 30.
            outRect.left = column * widthOffset / mSpanCount

            outRect.right = widthOffset - (column + 1) * widthOffset / mSpanCount
            if (position >= mSpanCount) {
                outRect.top = heightOffset
            }
        }
    }
}

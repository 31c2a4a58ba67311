/*
 * Gives every item in a RecyclerView the same fixed offsets on all four sides. When mUnit is 1 the
 * values are dp, converted with DisplayUtil and the application context; when it is 0 they are
 * pixels.
 */
package com.tormelin.ereader.core.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.ereader.core.business.CDApplication
import com.tormelin.ereader.core.util.DisplayUtil

/**
 * mUnit: 1 = dp, 0 = px
 */
class CommonSpaceItemDecoration(
    private val mTop: Int = 0,
    private val mBottom: Int = 0,
    private val mLeft: Int = 0,
    private val mRight: Int = 0,
    private val mUnit: Int = 1
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        if (mUnit == 1) {
            outRect.bottom = DisplayUtil.dpToPx(CDApplication.appContext, mBottom)
            outRect.top = DisplayUtil.dpToPx(CDApplication.appContext, mTop)
            outRect.left = DisplayUtil.dpToPx(CDApplication.appContext, mLeft)
            outRect.right = DisplayUtil.dpToPx(CDApplication.appContext, mRight)
        } else if (mUnit == 0) {
            outRect.bottom = mBottom
            outRect.top = mTop
            outRect.left = mLeft
            outRect.right = mRight
        }
    }

}

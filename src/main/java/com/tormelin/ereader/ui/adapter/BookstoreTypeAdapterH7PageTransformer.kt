/*
 * Applies to H7 pages the same card effect as the H5 transformer: cards shrink toward 0.79 from
 * their bottom edge and are shifted beside the center card. Failures leave the page untransformed.
 */
package com.tormelin.ereader.ui.adapter

import android.view.View
import androidx.core.math.MathUtils
import androidx.viewpager2.widget.ViewPager2
import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.util.DisplayUtil
import kotlin.math.abs

/**
 * 卡片滑动效果。
 */
class BookstoreTypeAdapterH7PageTransformer : ViewPager2.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        try {
            // The tag key is the one the H5 transformer reads. If it holds anything other than an
            // H7 holder, the cast throws and the catch skips the page.
            val viewHolder = page.getTag(R.id.view_tag_bookstore_item_type_h5_view_holder) as
                    BookstoreTypeH7Adapter.BookstoreIndexTypeH7ViewHolder
            val parentWidth = if ((page.parent as View).width > 0) (page.parent as View).width else
                DisplayUtil.getScreenWidth(page.context.applicationContext)

            viewHolder.pageView.pivotY = viewHolder.pageView.height.toFloat()

            // The scale is linear between position 0 (scale 1) and ±1 (scale 0.79), so position
            // -0.25 gives about 0.95. Beyond ±1 it is fixed at 0.79.
            val scale =
                if (abs(position) > 1) 0.79f else 1 - abs(position) * (1 - 0.79f)
            val clampedScale = kotlin.math.min(1f, scale)

            viewHolder.pageView.scaleY = clampedScale

            val translationX: Float

            val pageWidth = viewHolder.pageView.width
            // With position 0.3 and width 800, the clamp gives 0.2 and the pivot is 160, near the
            // left edge, so the card shrinks toward the center card.
            val pivotX = pageWidth * MathUtils.clamp(0.5f - position, 0f, 1f)

            viewHolder.pageView.pivotX = pivotX
            viewHolder.pageView.scaleX = clampedScale

            val pageOffset = (position - 0.5f) * pageWidth + pageWidth
            // This equals (parentWidth - pageWidth) * (position + 0.5). For example, 1080 and 800
            // at 0 give 140.
            translationX = parentWidth * position + parentWidth / 2 - pageOffset

            val direction = if (position.toDouble() == 0.0) 1f else abs(position) / position

            // Only pages beyond ±1 get this extra inward pull. Position -3 with width 800 gives
            // -336.
            val offsetX: Float =
                if (abs(position) > 1) direction * pageWidth * (1 - 0.79f) * (abs(
                    position
                ) - 1)
                else 0f
            page.translationX = -(translationX + offsetX)
        } catch (e: Exception) {
            // do nothing.
        }
    }
}

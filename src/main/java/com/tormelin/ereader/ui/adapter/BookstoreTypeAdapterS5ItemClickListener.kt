/*
 * Handles taps on S5 banners in a ViewPager2. Tapping a banner that is not current scrolls to it
 * with animation, and tapping the current one passes its link to the type adapter's listener. The
 * try-catch swallows any exception.
 */
package com.tormelin.ereader.ui.adapter

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

class BookstoreTypeAdapterS5ItemClickListener(
    private val pager: ViewPager2,
    private val s5Adapter: BookstoreTypeS5Adapter,
    private val typeAdapter: BookstoreTypeAdapter
) : BookstoreTypeS5Adapter.OnItemClickListener {

    override fun onItemClick(
        adapter: BookstoreTypeS5Adapter,
        view: View,
        position: Int
    ) {
        try {
            // 如果点击的不是当前banner，首先切到目标。
            if (abs(position - pager.currentItem) > 0) {
                pager.setCurrentItem(position, true)
            } else {
                val item = s5Adapter.getItem(position)
                if (null != item) {
                    // Null, empty or whitespace-only links are skipped, so tapping such a current
                    // banner does nothing.
                    if (!item.link.isNullOrBlank()) {
                        typeAdapter.getListener()?.onLinkClick(item.link)
                    }
                }
            }
        } catch (e: Exception) {
            // do nothing.
        }
    }
}

/*
 * Handles taps on cards in the H5 carousel. A tap on any card other than the pager's current page
 * only scrolls there with animation, and a tap on the current card reports its book to the type
 * adapter's listener, if one is set.
 */
package com.tormelin.ereader.ui.adapter

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.tormelin.ereader.model.BookstoreChannelItem
import kotlin.math.abs

class BookstoreTypeAdapterH5ItemClickListener(
    private val pager: ViewPager2,
    private val h5Adapter: BookstoreTypeH5Adapter,
    private val typeAdapter: BookstoreTypeAdapter,
    private val item: BookstoreChannelItem
) : BookstoreTypeH5Adapter.OnItemClickListener {

    override fun onItemClick(
        adapter: BookstoreTypeH5Adapter,
        view: View,
        position: Int
    ) {
        // 如果点击的不是当前书籍，首先切到目标。
        if (abs(position - pager.currentItem) > 0) {
            pager.setCurrentItem(position, true)
        } else {
            val book = h5Adapter.getBook(position)
            if (null != book) {
                // Maps the pager position into item.books by modulo, so position 7 with 5 books
                // gives index 2.
                val actualPosition = position % item.books.size
                typeAdapter.getListener()?.onBookClick(actualPosition, book, item.books)
            }
        }
    }
}

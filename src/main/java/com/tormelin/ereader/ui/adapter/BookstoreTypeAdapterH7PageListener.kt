/*
 * Reacts to H7 page selections after a 300 ms delay. For the book at the pager's current item at
 * that moment, it asks the listener to download the first chapter, reports the book as focused,
 * and updates the holder's selection with an empty source. The companion function can also be
 * called directly, without a page change.
 */
package com.tormelin.ereader.ui.adapter

import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseViewHolder

class BookstoreTypeAdapterH7PageListener(
    private val pager: ViewPager2,
    private val h7Adapter: BookstoreTypeH7Adapter,
    private val typeAdapter: BookstoreTypeAdapter,
    private val holder: BaseViewHolder
) : ViewPager2.OnPageChangeCallback() {

    companion object {

        /**
         * 通知当前选中的书籍并更新条目信息。
         */
        fun notifyBookSelected(
            adapter: BookstoreTypeH7Adapter,
            pager: ViewPager2,
            typeAdapter: BookstoreTypeAdapter,
            holder: BaseViewHolder
        ) {
            val book = adapter.getBook(pager.currentItem)
            if (book != null) {
                typeAdapter.getListener()?.onDownloadRequested(book.bookId, book.firstChapterDownloadUrl)
                typeAdapter.getListener()?.onBookFocused(book)
                typeAdapter.updateBookSelectionWithSource(holder, book, "")
            }
        }
    }

    override fun onPageSelected(position: Int) {
        // Each selection posts its own delayed call, and each call reads whatever page is current
        // when it runs. Quick swipes can therefore report the same book several times.
        pager.postDelayed({
            notifyBookSelected(h7Adapter, pager, typeAdapter, holder)
        }, 300L)
        super.onPageSelected(position)
    }
}

/*
 * Turns page selections in the H5 pager into a selected-book report to the type adapter's listener
 * and a selection refresh on the holder. The Ref.BooleanRef is shared with whoever created this
 * callback; setting it suppresses exactly one later selection.
 */
package com.tormelin.ereader.ui.adapter

import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseViewHolder
import kotlin.jvm.internal.Ref

class BookstoreTypeAdapterH5PageListener(
    private val h5Adapter: BookstoreTypeH5Adapter,
    private val pager: ViewPager2,
    private val skipNext: Ref.BooleanRef,
    private val typeAdapter: BookstoreTypeAdapter,
    private val holder: BaseViewHolder
) : ViewPager2.OnPageChangeCallback() {

    override fun onPageSelected(position: Int) {
        // The book comes from pager.currentItem, not the position argument. A null book returns
        // before the flag is read, so a pending skip stays set for the next selection.
        val book = h5Adapter.getBook(pager.currentItem)

        if (book == null) {
            return
        }

        // 标记为真时忽略这一次选中回调，并清除标记。
        if (skipNext.element) {
            skipNext.element = false
            return
        }

        typeAdapter.getListener()?.onBookSelected(book)
        typeAdapter.updateBookSelection(holder, book)
        super.onPageSelected(position)
    }
}

/*
 * Supplies the covers of an H5 carousel. Pages and their binding come from
 * BookstoreCoverPageAdapter; this class only inflates each page and routes a page tap, with the
 * position CoverPageHolder reports, to the single listener set through setOnItemClickListener.
 * BookstoreTypeAdapter sets that listener before it gives the adapter to the pager.
 */
package com.tormelin.ereader.ui.adapter

import android.view.View
import android.view.ViewGroup
import com.tormelin.ereader.model.BookstoreChannelBook

/**
 * The covers of an H5 card (see [BookstoreCoverPageAdapter]).
 */
class BookstoreTypeH5Adapter(books: List<BookstoreChannelBook>) :
    BookstoreCoverPageAdapter<BookstoreTypeH5Adapter.BookstoreIndexTypeH5ViewHolder>(books) {

    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookstoreIndexTypeH5ViewHolder =
        BookstoreIndexTypeH5ViewHolder(inflatePage(parent))

    /**
     * The listener is read at tap time, so a tap made before any listener is set is simply
     * dropped.
     */
    inner class BookstoreIndexTypeH5ViewHolder(itemView: View) : CoverPageHolder(itemView, { view, position ->
        onItemClickListener?.onItemClick(this@BookstoreTypeH5Adapter, view, position)
    })

    interface OnItemClickListener {
        fun onItemClick(adapter: BookstoreTypeH5Adapter, view: View, position: Int)
    }
}

/*
 * Supplies the covers of an H7 carousel. It uses the same BookstoreCoverPageAdapter base as the H5
 * one, so only the listener type differs. Each inflated page reports taps, with the position
 * CoverPageHolder gives, to the listener from setOnItemClickListener, which BookstoreTypeAdapter
 * sets before attaching the adapter.
 */
package com.tormelin.ereader.ui.adapter

import android.view.View
import android.view.ViewGroup
import com.tormelin.ereader.model.BookstoreChannelBook

/**
 * The covers of an H7 card (see [BookstoreCoverPageAdapter]).
 */
class BookstoreTypeH7Adapter(books: List<BookstoreChannelBook>) :
    BookstoreCoverPageAdapter<BookstoreTypeH7Adapter.BookstoreIndexTypeH7ViewHolder>(books) {

    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookstoreIndexTypeH7ViewHolder =
        BookstoreIndexTypeH7ViewHolder(inflatePage(parent))

    /**
     * A later call to setOnItemClickListener replaces the earlier listener; with none set, a tap
     * does nothing.
     */
    inner class BookstoreIndexTypeH7ViewHolder(itemView: View) : CoverPageHolder(itemView, { view, position ->
        onItemClickListener?.onItemClick(this@BookstoreTypeH7Adapter, view, position)
    })

    interface OnItemClickListener {
        fun onItemClick(adapter: BookstoreTypeH7Adapter, view: View, position: Int)
    }
}

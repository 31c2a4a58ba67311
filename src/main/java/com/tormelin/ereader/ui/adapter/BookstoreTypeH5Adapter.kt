package com.tormelin.ereader.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.imageloader.loadImage
import com.tormelin.ereader.model.BookstoreChannelBook

/**
 * The covers of an H5 card, endless both ways: page positions repeat the books every
 * getDataSize() pages.
 */
class BookstoreTypeH5Adapter(private val books: List<BookstoreChannelBook>) :
    RecyclerView.Adapter<BookstoreTypeH5Adapter.BookstoreIndexTypeH5ViewHolder>() {

    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    fun getDataSize(): Int = books.size

    /** A page near the middle of the range that shows the first book; the list must not be empty. */
    fun getMiddlePosition(): Int = Integer.MAX_VALUE / 2 - (Integer.MAX_VALUE / 2) % getDataSize()

    /** The book a page shows; null for an empty list or a negative position. */
    fun getBook(position: Int): BookstoreChannelBook? =
        if (books.isEmpty() || position < 0) null else books[position % books.size]

    override fun getItemCount(): Int = if (books.isEmpty()) 0 else Integer.MAX_VALUE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookstoreIndexTypeH5ViewHolder =
        BookstoreIndexTypeH5ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.bookstore_type_cover_page_item, parent, false)
        )

    override fun onBindViewHolder(holder: BookstoreIndexTypeH5ViewHolder, position: Int) {
        getBook(position)?.let { holder.coverView.loadImage(it.imgUrl) }
    }

    inner class BookstoreIndexTypeH5ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val pageView: View = itemView.findViewById(R.id.pageView)
        val coverView: ImageView = itemView.findViewById(R.id.coverView)

        init {
            // The page transformer gets the holder back from the page view through this tag.
            itemView.setTag(R.id.view_tag_bookstore_item_type_h5_view_holder, this)
            pageView.setOnClickListener {
                onItemClickListener?.onItemClick(this@BookstoreTypeH5Adapter, it, bindingAdapterPosition)
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(adapter: BookstoreTypeH5Adapter, view: View, position: Int)
    }
}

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
 * The covers of an H5 or H7 card, endless both ways: page positions repeat the books every
 * getDataSize() pages. Each card type makes its own holder.
 */
abstract class BookstoreCoverPageAdapter<VH : BookstoreCoverPageAdapter.CoverPageHolder>(
    private val books: List<BookstoreChannelBook>
) : RecyclerView.Adapter<VH>() {

    fun getDataSize(): Int = books.size

    /** A page near the middle of the range that shows the first book; the list must not be empty. */
    fun getMiddlePosition(): Int = Integer.MAX_VALUE / 2 - (Integer.MAX_VALUE / 2) % getDataSize()

    /** The book a page shows; null for an empty list or a negative position. */
    fun getBook(position: Int): BookstoreChannelBook? =
        if (books.isEmpty() || position < 0) null else books[position % books.size]

    override fun getItemCount(): Int = if (books.isEmpty()) 0 else Integer.MAX_VALUE

    protected fun inflatePage(parent: ViewGroup): View =
        LayoutInflater.from(parent.context).inflate(R.layout.bookstore_type_cover_page_item, parent, false)

    override fun onBindViewHolder(holder: VH, position: Int) {
        getBook(position)?.let { holder.coverView.loadImage(it.imgUrl) }
    }

    /**
     * A cover page; a tap on it goes to onClick with the page's position. The page transformers
     * get the holder back from the page view through the H5 tag, which H5 and H7 pages share.
     */
    open class CoverPageHolder(itemView: View, onClick: (View, Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val pageView: View = itemView.findViewById(R.id.pageView)
        val coverView: ImageView = itemView.findViewById(R.id.coverView)

        init {
            itemView.setTag(R.id.view_tag_bookstore_item_type_h5_view_holder, this)
            pageView.setOnClickListener { onClick(it, bindingAdapterPosition) }
        }
    }
}

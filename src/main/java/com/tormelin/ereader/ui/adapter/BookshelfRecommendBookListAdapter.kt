/*
 * Shows recommended book covers in a RecyclerView that looks like it loops without end.
 * getItemCount reports Integer.MAX_VALUE whenever there is data, and getItem maps each adapter
 * position to a real book by taking it modulo the list size. setData replaces the list and redraws
 * every row, and getMiddlePosition gives a starting point far from both ends. A tap on a row's
 * container reaches the listener set through setOnItemClickListener and carries the raw looped
 * position, which getItem can reduce to a book.
 */
package com.tormelin.ereader.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.imageloader.loadImage
import com.tormelin.ereader.model.BookshelfTopRecommendBook

class BookshelfRecommendBookListAdapter :
    RecyclerView.Adapter<BookshelfRecommendBookListAdapter.BookshelfRecommendBookListViewHolder>() {

    private var books: ArrayList<BookshelfTopRecommendBook> = ArrayList()
    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    fun setData(newData: ArrayList<BookshelfTopRecommendBook>?) {
        // A null argument becomes an empty list, which drops getItemCount to 0. The list passed in
        // is kept by reference.
        books = newData ?: ArrayList()
        notifyDataSetChanged()
    }

    fun getDataSize(): Int {
        return books.size
    }

    // 取靠近中间、且与数据条数对齐的位置，用于无限循环滚动
    fun getMiddlePosition(): Int {
        // Example: Integer.MAX_VALUE / 2 is 1073741823. With 5 books, 1073741823 % 5 is 3, so this
        // returns 1073741820, a multiple of 5 that maps to the first book. There must be at least
        // one book, because with none the modulo divides by zero and throws ArithmeticException.
        return Integer.MAX_VALUE / 2 - (Integer.MAX_VALUE / 2) % getDataSize()
    }

    fun getItem(position: Int): BookshelfTopRecommendBook? {
        return try {
            // Example: position 7 with 5 books gives index 2. An empty list (division by zero) or
            // a negative position (-1 % 5 is -1, out of bounds) throws, and the catch turns that
            // into null.
            books[position % getDataSize()]
        } catch (e: Exception) {
            null
        }
    }

    // 无限循环列表，实际数据按位置取模获取
    override fun getItemCount(): Int {
        // Reports a huge fixed count so the user can scroll either way almost without end. Real
        // rows repeat every getDataSize() positions; with no books there are no rows.
        return if (books.isEmpty()) 0 else Integer.MAX_VALUE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookshelfRecommendBookListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.bookshelf_recommend_book_list_item, parent, false)
        return BookshelfRecommendBookListViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookshelfRecommendBookListViewHolder, position: Int) {
        // When getItem returns null the holder is not rebound and keeps whatever it last showed.
        getItem(position)?.let {
            holder.bindItem(it)
        }
    }

    inner class BookshelfRecommendBookListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bookContainer: View = itemView.findViewById(R.id.bookContainer)
        val coverView: ImageView = itemView.findViewById(R.id.bookCoverView)
        val maskView: View = itemView.findViewById(R.id.maskView)

        init {
            bookContainer.setOnClickListener {
                // adapterPosition is the looped position, not a list index, and is
                // RecyclerView.NO_POSITION (-1) while an update is pending.
                onItemClickListener?.onItemClick(this@BookshelfRecommendBookListAdapter, it, adapterPosition)
            }
        }

        fun bindItem(item: BookshelfTopRecommendBook) {
            // Stores this holder in the item view's tag under this key, so it can be read back
            // from the view alone.
            itemView.setTag(R.id.view_tag_bookshelf_recommend_view_holder, this)
            coverView.loadImage(item.coverImgUrl, R.drawable.default_book_cover_icon)
        }
    }

    interface OnItemClickListener {

        fun onItemClick(adapter: BookshelfRecommendBookListAdapter, view: View, position: Int)
    }
}

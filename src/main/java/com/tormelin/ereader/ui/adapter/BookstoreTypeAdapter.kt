package com.tormelin.ereader.ui.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import coil3.imageLoader
import coil3.request.ImageRequest
import com.chad.library.adapter.base.BaseViewHolder
import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.BookstoreChannelBook
import com.tormelin.ereader.model.BookstoreChannelItem
import kotlin.jvm.internal.Ref

/**
 * A channel's cards, one row each: H5 and H7 carousels of covers and S5 banners (see
 * BookstoreChannelItem). What the user picks goes to the listener.
 */
class BookstoreTypeAdapter(
    isNightThemeMode: Boolean,
    private val listener: OnTypeItemListener?
) : BookstoreBaseTypeAdapter<BookstoreChannelItem>(isNightThemeMode, R.layout.bookstore_type_item) {

    /** The page callback each carousel has now, so a row bound again drops its old one. */
    private val pageCallbacks = HashMap<ViewPager2, ViewPager2.OnPageChangeCallback>()

    /** The book each H7 row shows, by row. */
    private val focusedBooks = HashMap<BaseViewHolder, BookstoreChannelBook>()

    fun getListener(): OnTypeItemListener? = listener

    fun getAdapterContext(): Context = mContext

    override fun convert(helper: BaseViewHolder, item: BookstoreChannelItem) {
        focusedBooks.remove(helper)
        helper.setText(R.id.titleView, item.title)
            .setTextColor(R.id.titleView, getTitleColor())
            .setGone(R.id.titleView, item.title.isNotBlank())
        helper.itemView.background =
            if (item.startColor.isBlank()) null else createGradientBackground(item.startColor, item.endColor)
        bindMoreButton(helper, item)

        helper.setGone(R.id.h5Group, item.type == TYPE_H5)
            .setGone(R.id.h7Group, item.type == TYPE_H7)
            .setGone(R.id.s5ViewPager, item.type == TYPE_S5)
        when (item.type) {
            TYPE_H5 -> bindH5(helper, item)
            TYPE_H7 -> bindH7(helper, item)
            TYPE_S5 -> bindS5(helper, item)
        }
    }

    private fun bindMoreButton(helper: BaseViewHolder, item: BookstoreChannelItem) {
        val moreBtn = helper.getView<TextView>(R.id.moreBtn)
        moreBtn.visibility = if (item.moreLink.isBlank()) View.GONE else View.VISIBLE
        moreBtn.setTextColor(getDescColor())
        moreBtn.setOnClickListener { listener?.onLinkClick(item.moreLink) }
        moreBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        if (item.moreLink.isNotBlank() && item.moreIconUrl.isNotBlank()) {
            mContext.imageLoader.enqueue(
                ImageRequest.Builder(mContext).data(item.moreIconUrl)
                    .target(BookstoreTypeAdapterLoadMoreButtonImageTarget(moreBtn, this)).build()
            )
        }
    }

    private fun bindH5(helper: BaseViewHolder, item: BookstoreChannelItem) {
        val pager = helper.getView<ViewPager2>(R.id.h5ViewPager)
        val h5Adapter = BookstoreTypeH5Adapter(item.books)
        h5Adapter.setOnItemClickListener(BookstoreTypeAdapterH5ItemClickListener(pager, h5Adapter, this, item))
        pager.adapter = h5Adapter
        pager.offscreenPageLimit = 3
        pager.setPageTransformer(BookstoreTypeAdapterH5PageTransformer())
        if (item.books.isEmpty()) return
        // The jump to the first book below is this row's own selection: the listener skips it.
        val skipNext = Ref.BooleanRef().apply { element = true }
        setPageCallback(pager, BookstoreTypeAdapterH5PageListener(h5Adapter, pager, skipNext, this, helper))
        pager.setCurrentItem(h5Adapter.getMiddlePosition(), false)
        updateBookSelection(helper, item.books[0])
    }

    private fun bindH7(helper: BaseViewHolder, item: BookstoreChannelItem) {
        val pager = helper.getView<ViewPager2>(R.id.h7ViewPager)
        val h7Adapter = BookstoreTypeH7Adapter(item.books)
        h7Adapter.setOnItemClickListener(BookstoreTypeAdapterH7ItemClickListener(pager, h7Adapter, this, item))
        pager.adapter = h7Adapter
        pager.offscreenPageLimit = 3
        pager.setPageTransformer(BookstoreTypeAdapterH7PageTransformer())
        if (item.books.isEmpty()) return
        // Selecting the first book goes through the listener, which also focuses it.
        setPageCallback(pager, BookstoreTypeAdapterH7PageListener(pager, h7Adapter, this, helper))
        pager.setCurrentItem(h7Adapter.getMiddlePosition(), false)
    }

    private fun bindS5(helper: BaseViewHolder, item: BookstoreChannelItem) {
        val pager = helper.getView<ViewPager2>(R.id.s5ViewPager)
        val s5Adapter = BookstoreTypeS5Adapter(item.banners)
        s5Adapter.setOnItemClickListener(BookstoreTypeAdapterS5ItemClickListener(pager, s5Adapter, this))
        pager.adapter = s5Adapter
    }

    private fun setPageCallback(pager: ViewPager2, callback: ViewPager2.OnPageChangeCallback) {
        pageCallbacks.remove(pager)?.let { pager.unregisterOnPageChangeCallback(it) }
        pager.registerOnPageChangeCallback(callback)
        pageCallbacks[pager] = callback
    }

    /** Shows the H5 row's chosen book: its name and introduction. */
    fun updateBookSelection(holder: BaseViewHolder, book: BookstoreChannelBook) {
        holder.setText(R.id.h5BookNameView, book.bookName)
            .setTextColor(R.id.h5BookNameView, getTitleColor())
            .setText(R.id.h5BookDescView, book.introduction)
            .setTextColor(R.id.h5BookDescView, getDescColor())
    }

    /**
     * Shows the H7 row's chosen book: name, author and source, the opening of its first chapter
     * (empty until showFirstChapter brings it).
     */
    fun updateBookSelectionWithSource(holder: BaseViewHolder, book: BookstoreChannelBook, source: String) {
        focusedBooks[holder] = book
        holder.setText(R.id.h7BookNameView, book.bookName)
            .setTextColor(R.id.h7BookNameView, getTitleColor())
            .setText(R.id.h7AuthorView, book.authorName)
            .setTextColor(R.id.h7AuthorView, getAuthorColor())
            .setText(R.id.h7ChapterView, source)
            .setTextColor(R.id.h7ChapterView, getDescColor())
    }

    /** The downloaded first chapter of bookId, shown by the H7 rows that still show that book. */
    fun showFirstChapter(bookId: String, text: String) {
        for ((holder, book) in focusedBooks) {
            if (book.bookId == bookId) updateBookSelectionWithSource(holder, book, text)
        }
    }

    /**
     * What the cards ask of the page: open a book (its position in books), a book chosen in an H5
     * row, the first chapter of the book an H7 row focuses, and a link to open.
     */
    interface OnTypeItemListener {
        fun onBookClick(position: Int, book: BookstoreChannelBook, books: List<BookstoreChannelBook>)
        fun onBookSelected(book: BookstoreChannelBook)
        fun onDownloadRequested(bookId: String, url: String)
        fun onBookFocused(book: BookstoreChannelBook)
        fun onLinkClick(link: String)
    }

    companion object {
        const val TYPE_H5 = "H5"
        const val TYPE_H7 = "H7"
        const val TYPE_S5 = "S5"
    }
}

/*
 * Binds one list row per pair: the first value is shown as the tag, and the second supplies the
 * cover, name and author. Text colours and the tag background come from the base class's getter
 * methods.
 */
package com.tormelin.ereader.ui.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.imageloader.loadImage
import com.tormelin.ereader.model.BookstoreChannelBook

/**
 * The rows of the category and rank pages: a book with its tag (its category, or its place).
 */
class BookstoreBookListAdapter :
    BookstoreBaseTypeAdapter<Pair<String, BookstoreChannelBook>>(false, R.layout.bookstore_book_list_item) {

    override fun convert(helper: BaseViewHolder, item: Pair<String, BookstoreChannelBook>) {
        val (tag, book) = item
        helper.getView<ImageView>(R.id.coverView).loadImage(book.imgUrl)
        // Each chained setter returns the holder, so all six settings apply to the same row.
        helper.setText(R.id.tagView, tag)
            .setTextColor(R.id.tagView, getTagColor())
            .setBackgroundRes(R.id.tagView, getTagBackground())
            .setText(R.id.bookNameView, book.bookName)
            .setTextColor(R.id.bookNameView, getTitleColor())
            .setText(R.id.authorView, book.authorName)
            .setTextColor(R.id.authorView, getAuthorColor())
    }
}

/*
 * Reads an EndBookRecommendPage from the intent and lists its channel's books, each by name, with
 * the author after a dot when one is given. Tapping a row starts the reader on that book and
 * closes this screen. A missing page gives an empty list and an empty channel title.
 */
package com.tormelin.ereader.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.model.EndBookRecommendPage
import com.tormelin.ereader.model.ReadIntentionData

/**
 * Shown after a book's last chapter: the channel's title and its books; a tap opens that book in
 * the reader.
 */
class EndBookRecommendActivity : BaseBizActivity() {

    override fun getLayoutResId() = R.layout.activity_end_book_recommend

    override fun doOnCreated(savedInstanceState: Bundle?) {
        // as? yields null when the extra is absent or of another type, and then books is empty.
        @Suppress("DEPRECATION")
        val page = intent.getSerializableExtra(PAGE) as? EndBookRecommendPage
        val books = page?.channel?.books ?: arrayListOf()
        findViewById<TextView>(R.id.titleView).setText(R.string.end_book_recommend_title)
        findViewById<View>(R.id.backBtn).setOnClickListener { finish() }
        findViewById<TextView>(R.id.channelTitleView).text = page?.channel?.title ?: ""
        val listView = findViewById<ListView>(R.id.bookListView)
        // Rows follow the order of books. For example, bookName "A" with authorName "B" reads "A ·
        // B", and with a blank author just "A".
        listView.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            books.map { if (it.authorName.isBlank()) it.bookName else "${it.bookName} · ${it.authorName}" }
        )
        listView.setOnItemClickListener { _, _, position, _ ->
            val book = books[position]
            ReadBookActivity.startReadBook(this, ReadIntentionData(book.bookId, book.bookName, 0, 0))
            finish()
        }
    }

    companion object {
        private const val PAGE = "page"

        /**
         * Shows page's channel; bookId is the book just finished, which the page does not list.
         */
        @Suppress("UNUSED_PARAMETER")
        fun openEndBookRecommend(activity: Activity, bookId: String, page: EndBookRecommendPage) {
            // Only the page is put in the intent.
            activity.startActivity(
                Intent(activity, EndBookRecommendActivity::class.java)
                    .putExtra(PAGE, page)
            )
        }
    }
}

/*
 * Shows a book's chapter names, loaded from BookRepository after the screen is built, in a
 * ListView. The extras written by startChapterList give the book, its author and the chapter to
 * mark. Row positions follow the order of chapters, so a tapped position goes to the reader as is
 * and the catalog closes. A failed load leaves the list empty and shows a toast.
 */
package com.tormelin.ereader.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.core.util.ToastUtil
import com.tormelin.ereader.model.Chapter
import com.tormelin.ereader.model.ReadIntentionData
import com.tormelin.ereader.repository.BookRepository
import kotlinx.coroutines.launch

/**
 * The catalog of a book: the server's chapter list, the chapter being read checked; a tap opens
 * that chapter in the reader.
 */
class ChapterListActivity : BaseBizActivity() {

    private var bookId = ""
    private var bookName = ""
    /**
     * Empty until the load succeeds; the list rows are built from it in the same order.
     */
    private var chapters: List<Chapter> = emptyList()

    override fun getLayoutResId() = R.layout.activity_chapter_list

    override fun doOnCreated(savedInstanceState: Bundle?) {
        bookId = intent.getStringExtra(BOOK_ID) ?: ""
        bookName = intent.getStringExtra(BOOK_NAME) ?: ""
        val initChapterId = intent.getStringExtra(INIT_CHAPTER_ID) ?: ""
        // A blank book name falls back to the generic catalog title.
        findViewById<TextView>(R.id.titleView).text = bookName.ifBlank { getString(R.string.chapter_list_title) }
        findViewById<TextView>(R.id.authorView).text = intent.getStringExtra(AUTHOR_NAME) ?: ""
        findViewById<android.view.View>(R.id.backBtn).setOnClickListener { finish() }
        val listView = findViewById<ListView>(R.id.chapterListView)
        // The row position is the chapter's index in chapters. The catalog finishes so that Back
        // from the reader does not land here.
        listView.setOnItemClickListener { _, _, position, _ ->
            ReadBookActivity.startReadBook(this, ReadIntentionData(bookId, bookName, position, 0))
            finish()
        }
        launch {
            when (val result = BookRepository.getChapterList(bookId)) {
                is RequestResult.Success -> {
                    // A success with no value shows an empty list.
                    chapters = result.value?.chapters ?: emptyList()
                    listView.adapter = ArrayAdapter(
                        this@ChapterListActivity,
                        android.R.layout.simple_list_item_activated_1,
                        chapters.map { it.chapterName }
                    )
                    // This is -1 when initChapterId is blank or not in the list, and then no row
                    // is checked; otherwise that row is checked and scrolled into view.
                    val current = chapters.indexOfFirst { it.id == initChapterId }
                    if (current >= 0) {
                        listView.setItemChecked(current, true)
                        listView.setSelection(current)
                    }
                }
                is RequestResult.Error -> ToastUtil.showToast(this@ChapterListActivity, R.string.chapter_list_load_failed)
            }
        }
    }

    companion object {
        private const val BOOK_ID = "bookId"
        private const val BOOK_NAME = "bookName"
        private const val AUTHOR_NAME = "authorName"
        private const val INIT_CHAPTER_ID = "initChapterId"

        /**
         * Opens the catalog of bookId with initChapterId checked. authorImageUrl, isInBookshelf and
         * hideForbidden are taken for the callers' sake; this catalog shows neither.
         */
        @Suppress("UNUSED_PARAMETER")
        fun startChapterList(
            context: Context,
            bookId: String,
            bookName: String,
            authorName: String,
            authorImageUrl: String,
            initChapterId: String,
            isInBookshelf: Boolean,
            hideForbidden: Boolean,
        ) {
            // Only the book id, book name, author name and initial chapter id travel in the
            // intent.
            context.startActivity(
                Intent(context, ChapterListActivity::class.java)
                    .putExtra(BOOK_ID, bookId)
                    .putExtra(BOOK_NAME, bookName)
                    .putExtra(AUTHOR_NAME, authorName)
                    .putExtra(INIT_CHAPTER_ID, initChapterId)
            )
        }
    }
}

/*
 * Opened through start with a book id extra. doOnCreated reads the id back, sets the title and
 * back button, then loads the book detail in a coroutine. It fills the views from a Success page
 * or shows the Error's message as a toast.
 */
package com.tormelin.ereader.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.core.imageloader.loadImage
import com.tormelin.ereader.core.util.ToastUtil
import com.tormelin.ereader.repository.BookRepository
import kotlinx.coroutines.launch

/**
 * A book's detail page from the server: cover, name, author, chapter count and introduction.
 */
class BookDetailActivity : BaseBizActivity() {

    override fun getLayoutResId() = R.layout.activity_book_detail

    override fun doOnCreated(savedInstanceState: Bundle?) {
        // A missing extra becomes an empty id, which is still sent to getBookDetail.
        val bookId = intent.getStringExtra(BOOK_ID) ?: ""
        findViewById<TextView>(R.id.titleView).setText(R.string.read_book_detail)
        findViewById<View>(R.id.backBtn).setOnClickListener { finish() }
        launch {
            // A Success with a null value leaves every view as laid out.
            when (val result = BookRepository.getBookDetail(bookId)) {
                is RequestResult.Success -> result.value?.let { page ->
                    findViewById<ImageView>(R.id.coverView).loadImage(page.imgUrl)
                    findViewById<TextView>(R.id.bookNameView).text = page.bookName
                    findViewById<TextView>(R.id.authorView).text = page.authorName
                    // The count is formatted into the string resource: a page with 120 chapters
                    // fills its placeholder with 120.
                    findViewById<TextView>(R.id.chapterCountView).text =
                        getString(R.string.book_detail_chapter_count, page.chapterCount)
                    // A null introduction shows as empty text.
                    findViewById<TextView>(R.id.introductionView).text = page.introduction ?: ""
                }
                is RequestResult.Error -> ToastUtil.showToast(this@BookDetailActivity, result.exception?.message)
            }
        }
    }

    companion object {
        /**
         * Used by both start and doOnCreated, so the extra is written and read under the same key.
         */
        private const val BOOK_ID = "bookId"

        fun start(activity: Activity, bookId: String) {
            activity.startActivity(Intent(activity, BookDetailActivity::class.java).putExtra(BOOK_ID, bookId))
        }
    }
}

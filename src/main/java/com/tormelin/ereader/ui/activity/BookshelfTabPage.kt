package com.tormelin.ereader.ui.activity

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.app.ereader.R
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.core.imageloader.loadImage
import com.tormelin.ereader.core.kt.dp
import com.tormelin.ereader.model.BookshelfBook
import com.tormelin.ereader.model.BookshelfTopRecommendBook
import com.tormelin.ereader.model.ReadIntentionData
import com.tormelin.ereader.repository.BookRepository
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.util.AppBizUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The launcher's Bookshelf tab: the top recommendation (bookshelf/getBookShelfTopImg), whose tap
 * opens the recommendation screen with the whole list, then the user's shelf (bookshelf/index),
 * each book at the chapter the reader kept on closing it (else the server's) and opening the reader
 * there. It loads each time it is shown and again, while shown, when a book is added to the shelf
 * (in the reader or the recommendation screen) or the reader keeps a book's chapter.
 */
class BookshelfTabPage(private val activity: BaseBizActivity) {

    private val content = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(16.dp, 16.dp, 16.dp, 16.dp)
    }
    val view: View = ScrollView(activity).apply { addView(content) }
    private var loadJob: Job? = null

    init {
        LiveEventBus.get<Any>("bookshelfAddBook").observe(activity) { if (view.parent != null) load() }
        LiveEventBus.get<Any>(AppBizUtils.EVENT_BOOKSHELF_CHANGED).observe(activity) { if (view.parent != null) load() }
    }

    fun load() {
        loadJob?.cancel()
        loadJob = activity.launch {
            val top = (BookRepository.getBookshelfTopRecommend() as? RequestResult.Success)?.value?.bookList.orEmpty()
            val shelf = (BookRepository.getBookshelf() as? RequestResult.Success)?.value?.bookList.orEmpty().map { keptChapter(it) }
            show(ArrayList(top), shelf)
        }
    }

    /** The book at the chapter the reader kept for it, when the book's chapters still hold it. */
    private suspend fun keptChapter(book: BookshelfBook): BookshelfBook {
        val id = AppBizDataManager.getLastReadChapter(book.bookId) ?: return book
        val chapters = (BookRepository.getChapterList(book.bookId) as? RequestResult.Success)?.value?.chapters ?: return book
        val index = chapters.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return book
        return book.copy(chapterIndex = index, chapterName = chapters[index].chapterName)
    }

    private fun show(top: ArrayList<BookshelfTopRecommendBook>, shelf: List<BookshelfBook>) {
        content.removeAllViews()
        top.firstOrNull()?.let { book ->
            val open = { BookshelfRecommendActivity.start(activity, top) }
            content.addView(heading(R.string.bookshelf_top_recommend).apply { setOnClickListener { open() } })
            content.addView(row(book.coverImgUrl, book.bookName, book.introduction, open))
        }
        content.addView(heading(R.string.bookshelf_my_books))
        if (shelf.isEmpty()) content.addView(TextView(activity).apply { setText(R.string.bookshelf_empty) })
        shelf.forEach { book ->
            content.addView(row(book.coverImgUrl, book.bookName, book.chapterName) {
                ReadBookActivity.startReadBook(activity, ReadIntentionData(book.bookId, book.bookName, book.chapterIndex, 0))
            })
        }
    }

    private fun heading(textId: Int) = TextView(activity).apply {
        setText(textId)
        textSize = 18f
        setTypeface(typeface, Typeface.BOLD)
        setPadding(0, 12.dp, 0, 8.dp)
    }

    /** A book's row: its cover, its name and a line under it. */
    private fun row(coverUrl: String, name: String, line: String, onClick: () -> Unit) = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, 8.dp, 0, 8.dp)
        addView(ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            loadImage(coverUrl, R.drawable.default_book_cover_icon)
        }, LinearLayout.LayoutParams(48.dp, 64.dp))
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(12.dp, 0, 0, 0)
            addView(TextView(activity).apply { text = name; textSize = 16f })
            addView(TextView(activity).apply { text = line; maxLines = 2 })
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        setOnClickListener { onClick() }
    }
}

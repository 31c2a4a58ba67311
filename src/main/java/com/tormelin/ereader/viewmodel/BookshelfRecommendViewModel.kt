package com.tormelin.ereader.viewmodel

import androidx.lifecycle.MutableLiveData
import com.tormelin.ereader.core.base.BaseViewModel
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.model.BookshelfBook
import com.tormelin.ereader.model.ReadIntentionData
import com.tormelin.ereader.repository.BookRepository

/**
 * The bookshelf recommendation screen's data: the user's shelf, adding a book to it and the text of
 * a book's first chapter.
 */
class BookshelfRecommendViewModel : BaseViewModel() {

    /** Whether one book is on the shelf. */
    data class BookshelfStatus(val bookId: String, val inBookshelf: Boolean)

    /** A book's first chapter text ("" when it could not be loaded). */
    data class ChapterContent(val bookId: String, val content: String)

    val bookshelfStatusLiveData = MutableLiveData<BookshelfStatus>()
    val bookshelfListLiveData = MutableLiveData<List<BookshelfBook>>()

    /** The id of a book just added to the shelf. */
    val addBookshelfLiveData = MutableLiveData<String>()
    val currentBookLiveData = MutableLiveData<ReadIntentionData?>()
    val chapterContentLiveData = MutableLiveData<ChapterContent>()

    fun loadChapterContent(bookId: String, url: String) {
        launchOnIO {
            chapterContentLiveData.postValue(ChapterContent(bookId, BookRepository.downloadChapterText(url).orEmpty()))
        }
    }

    /**
     * Loads the shelf (bookshelf/index): the whole list for a blank bookId, else whether that one
     * book is on it.
     */
    fun refresh(bookId: String) {
        launchOnIO {
            val result = BookRepository.getBookshelf()
            if (result !is RequestResult.Success) return@launchOnIO
            val books = result.value?.bookList.orEmpty()
            if (bookId.isBlank()) {
                bookshelfListLiveData.postValue(books)
            } else {
                bookshelfStatusLiveData.postValue(BookshelfStatus(bookId, books.any { it.bookId == bookId }))
            }
        }
    }

    /** Puts the book on the shelf at chapterId (bookshelf/addBook); on success posts its id. */
    fun addBookshelf(bookId: String, chapterId: String) {
        launchOnIO {
            if (BookRepository.addBookToShelf(bookId, chapterId) is RequestResult.Success) {
                addBookshelfLiveData.postValue(bookId)
            }
        }
    }
}

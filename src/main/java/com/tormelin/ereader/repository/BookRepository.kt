package com.tormelin.ereader.repository

import com.tormelin.component.httpbiz.CDHttpRequest
import com.tormelin.ereader.core.business.http.ReaderHttpRequest
import com.tormelin.ereader.repository.httpapi.BookApiService
import com.tormelin.ereader.repository.httpapi.BookshelfApiService
import com.tormelin.ereader.repository.httpapi.CommentApiService

/**
 * The reader's server calls: a book, its chapters and their text, the pages around them, the
 * bookshelf and comments.
 */
object BookRepository {

    private val bookApi get() = CDHttpRequest.create(BookApiService::class.java)
    private val bookshelfApi get() = CDHttpRequest.create(BookshelfApiService::class.java)
    private val commentApi get() = CDHttpRequest.create(CommentApiService::class.java)

    suspend fun getBookBasicInfo(bookId: String) =
        ReaderHttpRequest.httpExecute { bookApi.getBookBasicInfo(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId))) }

    suspend fun getChapterList(bookId: String) =
        ReaderHttpRequest.httpExecute { bookApi.getChapterList(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId))) }

    suspend fun getBookDetail(bookId: String) =
        ReaderHttpRequest.httpExecute { bookApi.getBookDetail(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId))) }

    suspend fun getEndChapterRecommend(bookId: String) =
        ReaderHttpRequest.httpExecute { bookApi.getEndChapterRecommend(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId))) }

    suspend fun getChapterPreviewInfo(bookId: String, chapterId: String) =
        ReaderHttpRequest.httpExecute {
            bookApi.getChapterPreviewInfo(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId, "chapterId" to chapterId)))
        }

    suspend fun getChapterEndPush(bookId: String, chapterId: String) =
        ReaderHttpRequest.httpExecute {
            bookApi.getChapterEndPush(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId, "chapterId" to chapterId)))
        }

    suspend fun addBookToShelf(bookId: String, chapterId: String?) =
        ReaderHttpRequest.httpExecute {
            bookshelfApi.addBookshelfBook(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId, "chapterId" to chapterId)))
        }

    suspend fun commitBookComment(bookId: String, content: String) =
        ReaderHttpRequest.httpExecute {
            commentApi.commitBookComment(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId, "content" to content)))
        }

    /** The chapter text at url; null on any failure. */
    suspend fun downloadChapterText(url: String): String? = ReaderHttpRequest.downloadText(url)
}

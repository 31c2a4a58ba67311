/*
 * Each method except downloadChapterText puts its arguments into a map under fixed key names,
 * turns the map into a JSON body with ReaderHttpRequest.jsonBody, and runs the matching endpoint
 * through httpExecute, returning its result. Calls go to one of three services by topic: book,
 * bookshelf or comment. The two bookshelf reads also feed AppBizDataManager, but only on a
 * RequestResult.Success whose value has a book list; on failure nothing is saved.
 * downloadChapterText instead fetches raw text through ReaderHttpRequest.downloadText.
 */
package com.tormelin.ereader.repository

import com.tormelin.component.httpbiz.CDHttpRequest
import com.tormelin.ereader.core.business.http.ReaderHttpRequest
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.repository.httpapi.BookApiService
import com.tormelin.ereader.repository.httpapi.BookshelfApiService
import com.tormelin.ereader.repository.httpapi.CommentApiService

/**
 * The reader's server calls: a book, its chapters and their text, the pages around them, the
 * bookshelf and comments.
 */
object BookRepository {

    /**
     * Each getter calls CDHttpRequest.create again on every use; this object holds no service
     * instance.
     */
    private val bookApi get() = CDHttpRequest.create(BookApiService::class.java)
    private val bookshelfApi get() = CDHttpRequest.create(BookshelfApiService::class.java)
    private val commentApi get() = CDHttpRequest.create(CommentApiService::class.java)

    suspend fun getBookBasicInfo(bookId: String) =
        ReaderHttpRequest.httpExecute { bookApi.getBookBasicInfo(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId))) }

    suspend fun getChapterList(bookId: String) =
        ReaderHttpRequest.httpExecute { bookApi.getChapterList(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId))) }

    suspend fun getBookDetail(bookId: String) =
        ReaderHttpRequest.httpExecute { bookApi.getBookDetail(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId))) }

    /** Every book the server lists (book/list). */
    suspend fun getBookList() = ReaderHttpRequest.httpExecute { bookApi.getBookList(ReaderHttpRequest.jsonBody()) }

    suspend fun getEndChapterRecommend(bookId: String) =
        ReaderHttpRequest.httpExecute { bookApi.getEndChapterRecommend(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId))) }

    /**
     * Chapter-level calls send bookId and chapterId under those exact keys.
     */
    suspend fun getChapterPreviewInfo(bookId: String, chapterId: String) =
        ReaderHttpRequest.httpExecute {
            bookApi.getChapterPreviewInfo(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId, "chapterId" to chapterId)))
        }

    /**
     * Same body as getChapterPreviewInfo; only the endpoint differs.
     */
    suspend fun getChapterEndPush(bookId: String, chapterId: String) =
        ReaderHttpRequest.httpExecute {
            bookApi.getChapterEndPush(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId, "chapterId" to chapterId)))
        }

    /** Reports seconds read in the book, at its chapter; the answer drives the reader's reading-time tasks. */
    suspend fun reportReadingTime(bookId: String, chapterId: String, bookTag: String, seconds: Long) =
        ReaderHttpRequest.httpExecute {
            // Sends the count under "seconds" as a Long, together with the bookTag the caller
            // gives.
            bookApi.reportReadingTime(
                ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId, "chapterId" to chapterId, "bookTag" to bookTag, "seconds" to seconds))
            )
        }

    suspend fun addBookToShelf(bookId: String, chapterId: String?) =
        ReaderHttpRequest.httpExecute {
            // chapterId may be null here and is still put in the map, so how jsonBody writes a
            // null value decides what the server receives.
            bookshelfApi.addBookshelfBook(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId, "chapterId" to chapterId)))
        }

    /** The user's shelf; the app keeps it as the shelf it asks about (AppBizDataManager.isBookInBookshelf). */
    suspend fun getBookshelf() =
        ReaderHttpRequest.httpExecute { bookshelfApi.getBookshelf(ReaderHttpRequest.jsonBody()) }.also { result ->
            (result as? RequestResult.Success)?.value?.bookList?.let { books -> AppBizDataManager.saveBookshelf(books.map { it.bookId }) }
        }

    /** The shelf's top recommendation; each book's inBookshelf is kept as well. */
    suspend fun getBookshelfTopRecommend() =
        ReaderHttpRequest.httpExecute { bookshelfApi.getBookshelfTopRecommend(ReaderHttpRequest.jsonBody()) }.also { result ->
            (result as? RequestResult.Success)?.value?.bookList?.forEach { AppBizDataManager.saveBookInBookshelf(it.bookId, it.inBookshelf) }
        }

    /**
     * The comment text is sent as given, under "content".
     */
    suspend fun commitBookComment(bookId: String, content: String) =
        ReaderHttpRequest.httpExecute {
            commentApi.commitBookComment(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId, "content" to content)))
        }

    /**
     * This call and the next two unlock calls send the same bookId and chapterId body and differ
     * only in the endpoint they hit.
     */
    suspend fun buyOneChapter(bookId: String, chapterId: String) =
        ReaderHttpRequest.httpExecute {
            bookApi.buyOneChapter(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId, "chapterId" to chapterId)))
        }

    suspend fun newbieUnlockChapter(bookId: String, chapterId: String) =
        ReaderHttpRequest.httpExecute {
            bookApi.newbieUnlockChapter(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId, "chapterId" to chapterId)))
        }

    suspend fun couponUnlockChapter(bookId: String, chapterId: String) =
        ReaderHttpRequest.httpExecute {
            bookApi.couponUnlockChapter(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId, "chapterId" to chapterId)))
        }

    /**
     * halfScreenCollectInfo is passed through unchanged as a string next to the chapter keys.
     */
    suspend fun openHalfCharge(bookId: String, chapterId: String, halfScreenCollectInfo: String) =
        ReaderHttpRequest.httpExecute {
            bookApi.openHalfCharge(
                ReaderHttpRequest.jsonBody(
                    mapOf("bookId" to bookId, "chapterId" to chapterId, "halfScreenCollectInfo" to halfScreenCollectInfo)
                )
            )
        }

    /**
     * status is put in the body as a Boolean, not a string.
     */
    suspend fun setAutoBulkBuyStatus(bookId: String, status: Boolean) =
        ReaderHttpRequest.httpExecute {
            bookApi.setAutoBulkBuyStatus(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId, "status" to status)))
        }

    suspend fun getNewBulkBuyInfo(bookId: String, chapterId: String) =
        ReaderHttpRequest.httpExecute {
            bookApi.getNewBulkBuyInfo(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId, "chapterId" to chapterId)))
        }

    /** unlockValue is the number of chapters to unlock; null or blank asks for all that are left. */
    suspend fun getBulkBuyConfirmInfo(bookId: String, chapterId: String, unlockValue: String?, bulkSession: String?) =
        ReaderHttpRequest.httpExecute {
            // The bulkSession argument is sent under the key bulkBuySession; the server sees the
            // key, not the parameter name.
            bookApi.getBulkBuyConfirmInfo(
                ReaderHttpRequest.jsonBody(
                    mapOf("bookId" to bookId, "chapterId" to chapterId, "unlockValue" to unlockValue, "bulkBuySession" to bulkSession)
                )
            )
        }

    suspend fun commitBulkBuy(bookId: String, chapterId: String, meteData: String?, payOutUuid: String?) =
        ReaderHttpRequest.httpExecute {
            // meteData goes out as bulkBuyMeteData; it and payOutUuid may both be null and are
            // still put in the map.
            bookApi.commitBulkBuy(
                ReaderHttpRequest.jsonBody(
                    mapOf("bookId" to bookId, "chapterId" to chapterId, "bulkBuyMeteData" to meteData, "payOutUuid" to payOutUuid)
                )
            )
        }

    /**
     * Like the unlock calls, this sends only bookId and chapterId.
     */
    suspend fun setRechargeBuyNowExposure(bookId: String, chapterId: String) =
        ReaderHttpRequest.httpExecute {
            bookApi.setRechargeBuyNowExposure(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId, "chapterId" to chapterId)))
        }

    /**
     * buyFullBook, getFixedPriceDialogInfo and buyFixedPriceBook send only bookId, so they name
     * the whole book rather than a chapter.
     */
    suspend fun buyFullBook(bookId: String) =
        ReaderHttpRequest.httpExecute { bookApi.buyFullBook(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId))) }

    suspend fun getFixedPriceDialogInfo(bookId: String) =
        ReaderHttpRequest.httpExecute { bookApi.getFixedPriceDialogInfo(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId))) }

    suspend fun buyFixedPriceBook(bookId: String) =
        ReaderHttpRequest.httpExecute { bookApi.buyFixedPriceBook(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId))) }

    /** The chapter text at url; null on any failure. */
    suspend fun downloadChapterText(url: String): String? = ReaderHttpRequest.downloadText(url)
}

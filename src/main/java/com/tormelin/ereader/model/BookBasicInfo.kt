package com.tormelin.ereader.model

import java.io.Serializable

/**
 * What the reader shows of a book besides its text: names, cover, the bulk-buy prompt and the
 * links of its menu and exit flow.
 */
data class BookBasicInfo(
    val bookId: String = "",
    val bookName: String = "",
    val authorName: String = "",
    val imgUrl: String = "",
    val prompt: String = "",
    val inviteFriendsCodeLink: String = "",
    val pointSquareLink: String = "",
    val closeLink: String = "",
    val pointSquareIsOpen: Boolean = false,
) : Serializable

/**
 * The book detail page.
 */
data class BookDetailPage(
    val bookId: String = "",
    val bookName: String = "",
    val authorName: String = "",
    val imgUrl: String = "",
    val introduction: String? = null,
    val chapterCount: Int = 0,
    val startReadingLink: String? = null,
) : Serializable

/**
 * What follows the last chapter: a channel of recommended books, or a book to change to.
 */
data class EndBookRecommendPage(
    val channel: EndBookRecommendChannel? = null,
    val changeBook: EndBookChangeBook? = null,
) : Serializable

data class EndBookRecommendChannel(
    val title: String? = null,
    val books: ArrayList<BookBasicInfo>? = null,
) : Serializable

data class EndBookChangeBook(
    val bookId: String? = null,
    val bookName: String? = null,
    val startReadingLink: String? = null,
) : Serializable

/**
 * A book opened from the recent reads or a link: where to start reading it.
 */
data class ReadIntentionData(
    val bookId: String = "",
    val bookName: String = "",
    val chapterIndex: Int = 0,
    val chapterPageIndex: Int = 0,
) : Serializable

/**
 * The last read position of a book, kept for the recent reads.
 */
data class LocalRecentReadInfo(
    val bookId: String,
    val bookName: String,
    val bookCoverUrl: String,
    val chapterIndex: Int,
    val chapterName: String,
    val pageIndex: Int,
) : Serializable

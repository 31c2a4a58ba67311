package com.tormelin.ereader.model

import java.io.Serializable

/**
 * A book the bookshelf recommends at its top (bookshelf/getBookShelfTopImg): what the
 * recommendation screen shows of it, the link that opens it for reading and its first chapter.
 * score is text, e.g. "4.6"; inBookshelf tells whether the user has shelved it already.
 */
data class BookshelfTopRecommendBook(
    val bookId: String = "",
    val readOnlineHref: String = "",
    val bookName: String = "",
    val coverImgUrl: String = "",
    val author: String = "",
    val readNumStr: String = "",
    val introduction: String = "",
    val firstChapterName: String = "",
    val firstChapterUrl: String = "",
    val score: String = "",
    val categoryName: String? = null,
    val inBookshelf: Boolean = false,
) : Serializable

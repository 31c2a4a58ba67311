package com.tormelin.ereader.model

import java.io.Serializable

/**
 * A channel's page (bookStore/getChannelDetails): its cards from top to bottom, and the colour
 * ("#rrggbb") its top bar takes while the channel shows; none keeps the normal bar.
 */
data class BookstoreChannelPage(
    val statusBarColor: String? = null,
    val items: ArrayList<BookstoreChannelItem> = ArrayList(),
) : Serializable

/**
 * One card of a channel. type is "H5" (a carousel of covers with the chosen book's introduction),
 * "H7" (a carousel of covers with the opening of the chosen book's first chapter) or "S5" (a row
 * of banners, each opening its link). startColor / endColor shade the card's background; a "more"
 * button shows when moreLink is given, with moreIconUrl as its icon.
 */
data class BookstoreChannelItem(
    val type: String = "",
    val title: String = "",
    val books: ArrayList<BookstoreChannelBook> = ArrayList(),
    val banners: ArrayList<BookstoreChannelBanner> = ArrayList(),
    val startColor: String = "",
    val endColor: String = "",
    val moreLink: String = "",
    val moreIconUrl: String = "",
) : Serializable

/**
 * A book of a bookstore card or list; firstChapterDownloadUrl is its first chapter's text.
 */
data class BookstoreChannelBook(
    val bookId: String = "",
    val bookName: String = "",
    val authorName: String = "",
    val imgUrl: String = "",
    val introduction: String = "",
    val firstChapterDownloadUrl: String = "",
) : Serializable

/**
 * A banner of an S5 card: its image and the link a tap opens.
 */
data class BookstoreChannelBanner(
    val imgUrl: String = "",
    val link: String? = null,
) : Serializable

/**
 * The category page (bookstore/category): each category with its books.
 */
data class BookstoreCategoryListPage(
    val categoryList: ArrayList<BookstoreCategory> = ArrayList(),
) : Serializable

data class BookstoreCategory(
    val categoryName: String = "",
    val books: ArrayList<BookstoreChannelBook> = ArrayList(),
) : Serializable

/**
 * The rank page (bookstore/rank): its books, first place first.
 */
data class BookstoreRankPage(
    val books: ArrayList<BookstoreChannelBook> = ArrayList(),
) : Serializable

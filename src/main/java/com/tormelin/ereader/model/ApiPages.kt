package com.tormelin.ereader.model

import java.io.Serializable

// Responses of the book, comment and bookshelf calls that no screen reads yet.

class AuthorBookListPage : Serializable
class BookDetailRefreshPage : Serializable
/** The server's books. */
data class BookListPage(val books: ArrayList<BookBasicInfo>? = null) : Serializable
class BookReportPage : Serializable
class BookshelfBottomRecommendPage : Serializable
/** The user's bookshelf (bookshelf/index). */
data class BookshelfPage(
    val bookList: List<BookshelfBook>? = null,
) : Serializable
/** A book on the shelf and the chapter the user left it at. */
data class BookshelfBook(
    val bookId: String = "",
    val bookName: String = "",
    val coverImgUrl: String = "",
    val chapterIndex: Int = 0,
    val chapterName: String = "",
) : Serializable
/** The books the bookshelf recommends at its top (bookshelf/getBookShelfTopImg). */
data class BookshelfTopRecommendPage(
    val bookList: ArrayList<BookshelfTopRecommendBook>? = null,
) : Serializable
class BookshelfWatchAdTaskPage : Serializable
/** The bulk offer: the locked chapters left from a chapter on, their price and the user's coins. */
data class BulkBuyInfoPage(
    val chapterCount: Int = 0,
    val totalPrice: Int = 0,
    val coinPrice: Int = 0,
    val buyAllTxt: String? = null,
    /** The counts of next chapters the offer also unlocks on their own (unlock N). */
    val unlockNumList: List<Int>? = null,
) : Serializable
class BulkBuyResultPage : Serializable
class BuyFullBookResult : Serializable
class ChangePushBookPopupResult : Serializable
class CommentListPage : Serializable
class CommentReplyListPage : Serializable
class CommitSubCommentResultPage : Serializable
class FixedBuyBookResult : Serializable
/** The whole book at one fixed price, and the user's coins. */
data class FixedPriceDialogInfo(
    val bookName: String? = null,
    val price: Int = 0,
    val coins: Int = 0,
) : Serializable
class PurchasedChapterListPage : Serializable
class PushBookPopupPage : Serializable
/** The half-screen recharge offer for a locked chapter: its price and the user's coins. */
data class ReadPageRechargePage(
    val bookId: String? = null,
    val chapterId: String? = null,
    val price: Int = 0,
    val coins: Int = 0,
) : Serializable
/** A chapter unlocked without coins (a newbie's or a coupon's unlock): what the server says of it. */
data class ChapterUnlockResult(
    val message: String? = null,
) : Serializable
/** The answer to a recharge offer's exposure: whether it was shown more often than allowed. */
data class RechargeBuyNowExposureResult(
    val isOverExposure: Boolean = false,
) : Serializable
class ReportReadHalfTimesResult : Serializable
class ReturnReadRecommendPage : Serializable
class RewardGiftChargeInfo : Serializable
class RewardGiftPage : Serializable
class SendRewardGiftResult : Serializable

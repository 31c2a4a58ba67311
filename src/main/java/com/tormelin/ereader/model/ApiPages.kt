package com.tormelin.ereader.model

import java.io.Serializable

// Responses of the book, comment and bookshelf calls that no screen reads yet.

class AuthorBookListPage : Serializable
class BookDetailRefreshPage : Serializable
class BookListPage : Serializable
class BookReportPage : Serializable
class BookshelfBottomRecommendPage : Serializable
class BookshelfPage : Serializable
class BookshelfTopRecommendPage : Serializable
class BookshelfWatchAdTaskPage : Serializable
class BulkBuyInfoPage : Serializable
class BulkBuyResultPage : Serializable
class BuyFullBookResult : Serializable
class ChangePushBookPopupResult : Serializable
class CommentListPage : Serializable
class CommentReplyListPage : Serializable
class CommitSubCommentResultPage : Serializable
class FixedBuyBookResult : Serializable
class FixedPriceDialogInfo : Serializable
class PurchasedChapterListPage : Serializable
class PushBookPopupPage : Serializable
class ReadPageRechargePage : Serializable
class RechargeBuyNowExposureResult : Serializable
class ReportReadHalfTimesResult : Serializable
class ReturnReadRecommendPage : Serializable
class RewardGiftChargeInfo : Serializable
class RewardGiftPage : Serializable
class SendRewardGiftResult : Serializable

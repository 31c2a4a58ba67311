/*
 * Declares the book, chapter-purchase, reward-gift, reading-report and recommendation calls as
 * Retrofit suspend functions. Each one sends a caller-built okhttp3 RequestBody as the POST body
 * and returns CDHttpRespData typed by its model. Retrofit passes a RequestBody through without a
 * converter, so the caller alone fixes its content type and fields. The interface keeps no state
 * and sets no call order of its own.
 */
package com.tormelin.ereader.repository.httpapi

import com.tormelin.component.httpbiz.CDHttpRespData
import com.tormelin.component.httpbiz.CDResponseAnnotation
import com.tormelin.ereader.model.AuthorBookListPage
import com.tormelin.ereader.model.BookBasicInfo
import com.tormelin.ereader.model.BookDetailPage
import com.tormelin.ereader.model.ChapterUnlockResult
import com.tormelin.ereader.model.BookDetailRefreshPage
import com.tormelin.ereader.model.BookListPage
import com.tormelin.ereader.model.BookReportPage
import com.tormelin.ereader.model.BulkBuyConfirmPage
import com.tormelin.ereader.model.BulkBuyInfoPage
import com.tormelin.ereader.model.BulkBuyResultPage
import com.tormelin.ereader.model.BuyFullBookResult
import com.tormelin.ereader.model.ChangePushBookPopupResult
import com.tormelin.ereader.model.ChapterEndPushPage
import com.tormelin.ereader.model.ChapterListPage
import com.tormelin.ereader.model.ChapterPreviewPage
import com.tormelin.ereader.model.EndBookRecommendPage
import com.tormelin.ereader.model.FixedBuyBookResult
import com.tormelin.ereader.model.FixedPriceDialogInfo
import com.tormelin.ereader.model.PurchasedChapterListPage
import com.tormelin.ereader.model.PushBookPopupPage
import com.tormelin.ereader.model.ReadPageRechargePage
import com.tormelin.ereader.model.RechargeBuyNowExposureResult
import com.tormelin.ereader.model.ReportReadHalfTimesResult
import com.tormelin.ereader.model.ReportReadingTimeResult
import com.tormelin.ereader.model.ReturnReadRecommendPage
import com.tormelin.ereader.model.RewardGiftChargeInfo
import com.tormelin.ereader.model.RewardGiftPage
import com.tormelin.ereader.model.SendRewardGiftResult
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Every method is suspend, so it must be called from a coroutine, which suspends until the
 * response is parsed into its CDHttpRespData type. Most paths are relative, but reportBook,
 * setRechargeBuyNowExposure, recordReadHalfTimes and getBookReportReasons start with a slash, and
 * Retrofit resolves those differently.
 */
interface BookApiService {

    /**
     * The response parses into BookDetailPage, while refreshBookDetail uses its own
     * BookDetailRefreshPage model.
     */
    @CDResponseAnnotation
    @POST("c3/v1/bookStore/bookDetail")
    suspend fun getBookDetail(@Body body: RequestBody): CDHttpRespData<BookDetailPage>

    @CDResponseAnnotation
    @POST("c3/v1/book/getBasicInfo")
    suspend fun getBookBasicInfo(@Body body: RequestBody): CDHttpRespData<BookBasicInfo>

    @CDResponseAnnotation
    @POST("c3/v1/bookStore/endChapterChannel")
    suspend fun getEndChapterRecommend(@Body body: RequestBody): CDHttpRespData<EndBookRecommendPage>

    /**
     * The whole-book purchase and buyFixedPriceBook go to different paths and parse into different
     * models, BuyFullBookResult and FixedBuyBookResult, so one result cannot stand in for the
     * other.
     */
    @CDResponseAnnotation
    @POST("c3/v1/book/fullBuy")
    suspend fun buyFullBook(@Body body: RequestBody): CDHttpRespData<BuyFullBookResult>

    @CDResponseAnnotation
    @POST("c3/v1/book/buyBookOutPrice")
    suspend fun buyFixedPriceBook(@Body body: RequestBody): CDHttpRespData<FixedBuyBookResult>

    /**
     * The payload type is declared as Any?, so a caller gets no typed model back and any data the
     * server returns stays untyped. Only the CDHttpRespData wrapper itself is typed.
     */
    @CDResponseAnnotation
    @POST("c3/v1/book/setAutoBulkBuyStatus")
    suspend fun setAutoBulkBuyStatus(@Body body: RequestBody): CDHttpRespData<Any?>

    @CDResponseAnnotation
    @POST("c3/v1/bookStore/authorBookList")
    suspend fun getAuthorBookList(@Body body: RequestBody): CDHttpRespData<AuthorBookListPage>

    @CDResponseAnnotation
    @POST("c3/v1/reward/giftRewardChargeInfo")
    suspend fun getRewardGiftChargeInfo(@Body body: RequestBody): CDHttpRespData<RewardGiftChargeInfo>

    @CDResponseAnnotation
    @POST("c3/v1/book/getBulkBuyConfirmInfo")
    suspend fun getBulkBuyConfirmInfo(@Body body: RequestBody): CDHttpRespData<BulkBuyConfirmPage>

    @CDResponseAnnotation
    @POST("c3/v1/reward/giftReward")
    suspend fun sendRewardGift(@Body body: RequestBody): CDHttpRespData<SendRewardGiftResult>

    @CDResponseAnnotation
    @POST("c3/v1/reward/giftRewardList")
    suspend fun getRewardGiftList(@Body body: RequestBody): CDHttpRespData<RewardGiftPage>

    @CDResponseAnnotation
    @POST("c3/v1/recommend/returnRecommend")
    suspend fun getReturnReadRecommend(@Body body: RequestBody): CDHttpRespData<ReturnReadRecommendPage>

    @CDResponseAnnotation
    @POST("c3/v1/book/list")
    suspend fun getBookList(@Body body: RequestBody): CDHttpRespData<BookListPage>

    @CDResponseAnnotation
    @POST("c3/v1/book/getPurchasedChapter")
    suspend fun getPurchasedChapterList(@Body body: RequestBody): CDHttpRespData<PurchasedChapterListPage>

    /**
     * A leading slash makes Retrofit resolve the path from the host root, not from the base URL's
     * path. With a base URL ending in /api/, c3/v1/book/list becomes /api/c3/v1/book/list, while
     * this path becomes /c3/v1/bookReport/report. With a base URL at the host root, both forms
     * give the same URL. The Unit payload declares no response model.
     */
    @CDResponseAnnotation
    @POST("/c3/v1/bookReport/report")
    suspend fun reportBook(@Body body: RequestBody): CDHttpRespData<Unit>

    /**
     * This path also starts with a slash, so it resolves from the host root like reportBook.
     */
    @CDResponseAnnotation
    @POST("/c3/v1/chargeBuyNow/setExposure")
    suspend fun setRechargeBuyNowExposure(@Body body: RequestBody): CDHttpRespData<RechargeBuyNowExposureResult>

    /**
     * The bulkBuyAfterConfirmed path parses into BulkBuyResultPage. That model is separate from
     * BulkBuyInfoPage and BulkBuyConfirmPage, which the two bulk-buy info calls return.
     */
    @CDResponseAnnotation
    @POST("c3/v1/book/bulkBuyAfterConfirmed")
    suspend fun commitBulkBuy(@Body body: RequestBody): CDHttpRespData<BulkBuyResultPage>

    @CDResponseAnnotation
    @POST("c3/v1/book/getNewBulkBuyInfo")
    suspend fun getNewBulkBuyInfo(@Body body: RequestBody): CDHttpRespData<BulkBuyInfoPage>

    /**
     * This declares the same ChapterPreviewPage response as getChapterPreviewInfo, so a purchase
     * response parses into the chapter preview model rather than a purchase-result type.
     */
    @CDResponseAnnotation
    @POST("c3/v1/book/buyOneChapter")
    suspend fun buyOneChapter(@Body body: RequestBody): CDHttpRespData<ChapterPreviewPage>

    /** A newbie's free unlock of the chapter. */
    @CDResponseAnnotation
    @POST("c3/v1/book/newbieUnlockChapter")
    suspend fun newbieUnlockChapter(@Body body: RequestBody): CDHttpRespData<ChapterUnlockResult>

    /** The chapter unlocked with one of the user's coupons. */
    @CDResponseAnnotation
    @POST("c3/v1/book/couponUnlockChapter")
    suspend fun couponUnlockChapter(@Body body: RequestBody): CDHttpRespData<ChapterUnlockResult>

    /**
     * The path string, not the method name, picks the server endpoint. Here openHalfCharge returns
     * ReadPageRechargePage.
     */
    @CDResponseAnnotation
    @POST("c3/v1/book/openHalfCharge")
    suspend fun openHalfCharge(@Body body: RequestBody): CDHttpRespData<ReadPageRechargePage>

    /**
     * This path starts with a slash and resolves from the host root like reportBook.
     */
    @CDResponseAnnotation
    @POST("/c3/v1/book/recordHalfTimes")
    suspend fun recordReadHalfTimes(@Body body: RequestBody): CDHttpRespData<ReportReadHalfTimesResult>

    @CDResponseAnnotation
    @POST("c3/v1/book/reportReadingTime")
    suspend fun reportReadingTime(@Body body: RequestBody): CDHttpRespData<ReportReadingTimeResult>

    @CDResponseAnnotation
    @POST("c3/v1/bookStore/pushBookChange")
    suspend fun getChangePushBook(@Body body: RequestBody): CDHttpRespData<ChangePushBookPopupResult>

    @CDResponseAnnotation
    @POST("c3/v1/book/getChapterPreviewInfo")
    suspend fun getChapterPreviewInfo(@Body body: RequestBody): CDHttpRespData<ChapterPreviewPage>

    @CDResponseAnnotation
    @POST("c3/v1/comment/endChapterPush")
    suspend fun getChapterEndPush(@Body body: RequestBody): CDHttpRespData<ChapterEndPushPage>

    @CDResponseAnnotation
    @POST("c3/v1/bookStore/pushBookPopup")
    suspend fun getPushBookPopup(@Body body: RequestBody): CDHttpRespData<PushBookPopupPage>

    /**
     * The method name and the path differ: the request is sent to c3/v1/bookStore/changeBooks.
     */
    @CDResponseAnnotation
    @POST("c3/v1/bookStore/changeBooks")
    suspend fun refreshBookDetail(@Body body: RequestBody): CDHttpRespData<BookDetailRefreshPage>

    @CDResponseAnnotation
    @POST("c3/v1/book/getBookOutPricePopInfo")
    suspend fun getFixedPriceDialogInfo(@Body body: RequestBody): CDHttpRespData<FixedPriceDialogInfo>

    @CDResponseAnnotation
    @POST("c3/v1/book/chapterList")
    suspend fun getChapterList(@Body body: RequestBody): CDHttpRespData<ChapterListPage>

    /**
     * This path starts with a slash like reportBook, so both report paths resolve from the host
     * root.
     */
    @CDResponseAnnotation
    @POST("/c3/v1/bookReport/reasonList")
    suspend fun getBookReportReasons(@Body body: RequestBody): CDHttpRespData<BookReportPage>
}

package com.tormelin.ereader.viewmodel

import androidx.lifecycle.MutableLiveData
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.ereader.base.ViewResult
import com.tormelin.ereader.core.base.BaseViewModel
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.model.AppRatingPage
import com.tormelin.ereader.model.BookBasicInfo
import com.tormelin.ereader.model.BulkBuyConfirmPage
import com.tormelin.ereader.model.ChapterDiscountInfo
import com.tormelin.ereader.model.ChapterEndPushPage
import com.tormelin.ereader.model.EndBookRecommendPage
import com.tormelin.ereader.model.FullBook
import com.tormelin.ereader.model.LocalBulkBuyAllInfo
import com.tormelin.ereader.model.LocalChapterEndPushPage
import com.tormelin.ereader.model.LocalChapterPreviewRechargeBuyNowExposure
import com.tormelin.ereader.model.LocalPurchasedChapterInfo
import com.tormelin.ereader.model.LocalReadPageChapterEndRechargeExposure
import com.tormelin.ereader.model.LocalRechargeOrderStatusResult
import com.tormelin.ereader.model.ReadPageAdInfo
import com.tormelin.ereader.model.ReadPageRechargePage
import com.tormelin.ereader.model.ReadingPushTask
import com.tormelin.ereader.model.ReceiveTaskPointRewardExtraAd
import com.tormelin.ereader.model.RechargeStats
import com.tormelin.ereader.model.ReportReadingTimeResult
import com.tormelin.ereader.model.ReturnReadRechargeRecommendPage
import com.tormelin.ereader.model.UnlockDialogParams
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.tormelin.ereader.readerengine.model.ReadPageChapterInfo
import com.tormelin.ereader.repository.BookRepository
import com.tormelin.ereader.repository.PayBizManager
import com.tormelin.ereader.repository.ReadPageAdRepository
import com.tormelin.ereader.repository.UserRepository
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.repository.biz.ReadBookDataManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** showPayDialog's from: the bulk-buy dialog of the reader. */
const val PAY_DIALOG_FROM_READ_PAGE_BULK = 1

/**
 * The reader's data: the book with its chapters, each chapter's text or preview, the pages after
 * a chapter and after the book, and the bookshelf. Buying and ads (the members that say so) come
 * with the next issue.
 */
class ReadBookViewModel : BaseViewModel() {

    val bookInfoData = MutableLiveData<BookBasicInfo?>()
    val pageInfoData = MutableLiveData<ViewResult<ReadPageBookInfo>>()
    val chapterEndPushData = MutableLiveData<LocalChapterEndPushPage>()
    val chapterEndPushPageData = MutableLiveData<LocalChapterEndPushPage>()
    val appRatingData = MutableLiveData<AppRatingPage>()
    val rechargeOrderStatusData = MutableLiveData<LocalRechargeOrderStatusResult>()

    // Buying, recharge and ads: set by the next issue.
    val buyData = MutableLiveData<ViewResult<String>>()
    val rechargeData = MutableLiveData<ViewResult<Boolean>>()
    val buy2Data = MutableLiveData<ViewResult<*>>()
    val fixedPriceData = MutableLiveData<ViewResult<*>>()
    val autoBulkBuyData = MutableLiveData<ViewResult<*>>()
    val bulkBuyData = MutableLiveData<ViewResult<BulkBuyConfirmPage?>>()
    val readPushData = MutableLiveData<ReadingPushTask?>()
    val refreshData = MutableLiveData<Any?>()
    val chapterDiscountData = MutableLiveData<ChapterDiscountInfo?>()
    val receiveRewardData = MutableLiveData<ReceiveTaskPointRewardExtraAd>()
    val purchasedInfoData = MutableLiveData<LocalPurchasedChapterInfo?>()
    val rechargeStatusData = MutableLiveData<ViewResult<*>>()
    val rechargeResultData = MutableLiveData<ViewResult<*>>()
    val refreshLoaderData = MutableLiveData<Unit>()
    val costKeysData = MutableLiveData<ArrayList<String>>()
    val previewExposureData = MutableLiveData<LocalChapterPreviewRechargeBuyNowExposure>()
    val chapterEndExposureData = MutableLiveData<LocalReadPageChapterEndRechargeExposure>()

    /** The half-screen recharge offer to show (book/openHalfCharge). */
    val halfChargeData = MutableLiveData<ReadPageRechargePage>()

    /** What follows the last chapter of the book loaded last; null until loaded. */
    var endBookPage: EndBookRecommendPage? = null
        private set

    var rechargeStats = RechargeStats()
    var rechargeRecommendPage: ReturnReadRechargeRecommendPage? = null

    /** The book pageInfoData delivered last. */
    private var pageInfo: ReadPageBookInfo? = null

    // ---- the engine ----

    /** The book's chapters in catalog order; null when the list can't be had. */
    suspend fun fetchChapterList(bookId: String): ArrayList<ReadPageChapterInfo>? {
        val result = BookRepository.getChapterList(bookId)
        if (result !is RequestResult.Success) return null
        val chapters = result.value?.chapters ?: return null
        return chapters.mapIndexedTo(ArrayList()) { index, chapter -> ReadPageChapterInfo(bookId, index, chapter) }
    }

    /**
     * The text to lay out for the chapter: a readable chapter's full text (from the cache when it
     * is there); for a locked one, the preview, which is also set as its previewPage. Null on
     * failure.
     */
    suspend fun fetchChapterText(chapterInfo: ReadPageChapterInfo): String? {
        val url = chapterInfo.chapter.downloadUrl
        if (url == null) {
            val result = BookRepository.getChapterPreviewInfo(chapterInfo.bookId, chapterInfo.chapter.id)
            val page = (result as? RequestResult.Success)?.value ?: return null
            val bought = if (page.isAutoBulkBuy && page.isMoneyEnough) autoBuy(chapterInfo) else null
            if (bought == null) {
                chapterInfo.previewPage = page
                return page.previewInfo.content ?: ""
            }
            return fetchChapterText(bought)
        }
        chapterInfo.previewPage = null
        val cache = File(ReadBookDataManager.getReadCacheDir(), "${chapterInfo.bookId}/${chapterInfo.chapter.id}.txt")
        val cached = withContext(Dispatchers.IO) { runCatching { cache.readText() }.getOrNull() }
        if (cached != null) return cached
        val text = BookRepository.downloadChapterText(url) ?: return null
        withContext(Dispatchers.IO) {
            runCatching {
                cache.parentFile?.mkdirs()
                cache.writeText(text)
            }
        }
        return text
    }

    /**
     * Auto-buy: buys the locked chapter (book/buyOneChapter) and returns it as the list has it
     * now, readable; null when the buy failed.
     */
    private suspend fun autoBuy(chapterInfo: ReadPageChapterInfo): ReadPageChapterInfo? {
        if (BookRepository.buyOneChapter(chapterInfo.bookId, chapterInfo.chapter.id) !is RequestResult.Success) return null
        val list = refreshChapters(chapterInfo.bookId) ?: return null
        return list.firstOrNull { it.chapter.id == chapterInfo.chapter.id }?.takeIf { it.chapter.downloadUrl != null }
    }

    /**
     * After a purchase: the book's chapters again into the book shown, so the bought ones carry
     * their text's address; the locked ones keep their preview. Returns the new list.
     */
    private suspend fun refreshChapters(bookId: String): ArrayList<ReadPageChapterInfo>? {
        val list = fetchChapterList(bookId) ?: return null
        withContext(Dispatchers.Main) {
            val info = pageInfo?.takeIf { it.id == bookId } ?: return@withContext
            list.forEach { n ->
                info.getChapterByChapterIndex(n.chapterIndex)?.let { o ->
                    n.chapterEndPushPage = o.chapterEndPushPage
                    if (n.chapter.downloadUrl == null) n.previewPage = o.previewPage
                }
            }
            info.addChapters(list)
        }
        return list
    }

    /** Runs a purchase; on success refreshes the chapters and posts the result, else the error. */
    private fun purchase(bookId: String?, into: MutableLiveData<ViewResult<*>>, request: suspend () -> RequestResult<*>) {
        launchOnIO {
            when (val result = request()) {
                is RequestResult.Success -> {
                    if (bookId != null) refreshChapters(bookId)
                    into.postValue(ViewResult.Success(result.value ?: Unit))
                }
                is RequestResult.Error -> into.postValue(ViewResult.Error(result.exception))
            }
        }
    }

    // ---- the book ----

    /**
     * Loads the book (book/getBasicInfo) with its chapters (book/chapterList) into pageInfoData,
     * positioned at chapterIndex, then what follows its last chapter into endBookPage. The list is
     * fetched anew each time; refresh only says the caller wants that.
     */
    fun loadBookChapter(bookId: String, chapterIndex: Int, refresh: Boolean) {
        launchOnIO {
            val basic = BookRepository.getBookBasicInfo(bookId)
            if (basic is RequestResult.Error) {
                pageInfoData.postValue(ViewResult.Error(basic.exception))
                return@launchOnIO
            }
            val chapters = fetchChapterList(bookId)
            if (chapters == null) {
                pageInfoData.postValue(ViewResult.Error(null))
                return@launchOnIO
            }
            val info = ReadPageBookInfo().apply {
                id = bookId
                name = (basic as RequestResult.Success).value?.bookName
                currentChapterIndex = chapterIndex
                addChapters(chapters)
            }
            val ads = applyReadPageAds(info)
            pageInfo = info
            pageInfoData.postValue(ViewResult.Success(info))
            ads?.readingPushTask?.let { readPushData.postValue(it) }
            val end = BookRepository.getEndChapterRecommend(bookId)
            if (end is RequestResult.Success) endBookPage = end.value
        }
    }

    /** Loads the book again at the chapter shown, e.g. after its chapters were bought. */
    fun refreshBookStatus(bookId: String) {
        loadBookChapter(bookId, pageInfo?.takeIf { it.id == bookId }?.currentChapterIndex ?: 0, true)
    }

    /** book/getBasicInfo into bookInfoData (null on failure). */
    fun loadBookInfo(bookId: String) {
        launchOnIO {
            bookInfoData.postValue((BookRepository.getBookBasicInfo(bookId) as? RequestResult.Success)?.value)
        }
    }

    /** Loads the locked chapter's preview again into its previewPage. */
    fun loadPreview(bookId: String, chapterId: String) {
        launchOnIO {
            val page = (BookRepository.getChapterPreviewInfo(bookId, chapterId) as? RequestResult.Success)?.value
                ?: return@launchOnIO
            pageInfo?.takeIf { it.id == bookId }?.getReadPageChapterInfoList()
                ?.firstOrNull { it.chapter.id == chapterId }?.previewPage = page
        }
    }

    /**
     * The end of the chapter (comment/endChapterPush) into chapterEndPushData, for the chapter at
     * chapterIndex.
     */
    fun loadBookEndPage(bookId: String, chapterId: String, chapterIndex: Int, startChapterIndex: Int) {
        launchOnIO {
            val page: ChapterEndPushPage =
                (BookRepository.getChapterEndPush(bookId, chapterId) as? RequestResult.Success)?.value ?: return@launchOnIO
            chapterEndPushData.postValue(LocalChapterEndPushPage(bookId, chapterIndex, page))
        }
    }

    /** Adds the book to the shelf at this chapter; this outlives the page. */
    fun addBookToBookshelf(bookId: String, chapterInfo: ReadPageChapterInfo) {
        AppBizDataManager.addToBookshelf(bookId, chapterInfo.chapter.id)
    }

    /** Asks whether the app may ask for a rating now (user/getAppEvaluate); posts it when so. */
    fun loadBookData() {
        launchOnIO {
            val page = (UserRepository.getInstance().getAppEvaluate() as? RequestResult.Success)?.value
            if (page != null && page.hasAppEvaluate && page.isShow) appRatingData.postValue(page)
        }
    }

    /** Checks a recharge order again; the result goes to rechargeOrderStatusData. */
    fun checkRechargeOrderStatus(customData: String, isRetry: Boolean, rechargeTarget: Int, rechargeExtParam: String) {
        launchOnIO {
            rechargeOrderStatusData.postValue(
                PayBizManager.checkRechargeOrderStatus(customData, rechargeTarget, rechargeExtParam, isRetry)
            )
        }
    }

    // ---- reading time ----

    /** Since when (ms) reading has gone unreported; 0 while the reader is away. */
    private var lastReadTime = 0L

    fun setLastReadTime(time: Long) {
        lastReadTime = time
    }

    fun updateChapter(bookId: String, chapterIndex: Int) = Unit

    /**
     * Sends the seconds read since the last report (book/reportReadingTime) and posts the server's
     * answer on "readPageReportReadingTimeResult". Unless forced, it waits until
     * [MIN_REPORT_SECONDS] have gathered.
     */
    fun reportReadingTime(bookId: String, chapterId: String, bookTag: String, isForce: Boolean) {
        val seconds = if (lastReadTime > 0) (System.currentTimeMillis() - lastReadTime) / 1000 else 0L
        if (!isForce && seconds < MIN_REPORT_SECONDS) return
        if (lastReadTime > 0) lastReadTime += seconds * 1000
        launchOnIO {
            (BookRepository.reportReadingTime(bookId, chapterId, bookTag, seconds) as? RequestResult.Success)?.value?.let {
                LiveEventBus.get<ReportReadingTimeResult>("readPageReportReadingTimeResult").post(it)
            }
        }
    }

    fun releaseResources() {
        pageInfo = null
    }

    // ---- ads and tasks ----

    /**
     * Sets the book's footer banner units and watch-ad task entry from the server
     * (book/getReadPageAdInfo); returns what came, null on failure (the book then shows none).
     */
    private suspend fun applyReadPageAds(info: ReadPageBookInfo): ReadPageAdInfo? {
        val ads = (ReadPageAdRepository.getReadPageAdInfo(info.id) as? RequestResult.Success)?.value ?: return null
        info.footerAdList = ads.footerAdList.orEmpty()
        ads.popupTaskEntryInfo?.let { info.popupTaskEntryInfo = it }
        return ads
    }

    /** Asks the server for the reward of a watched rewarded ad; what it grants goes to receiveRewardData. */
    fun receiveWatchAdReward(bookId: String, position: String) {
        launchOnIO {
            val reward = (ReadPageAdRepository.receiveWatchAdReward(bookId, position) as? RequestResult.Success)?.value
                ?: return@launchOnIO
            receiveRewardData.postValue(reward)
        }
    }

    // ---- buying, recharge and ads: the next issue ----

    fun setPendingPayItem(item: Any?) = Unit

    /** The chapter-end offer's countdown ran out: its end of chapter again, as after a recharge there. */
    fun requestChapterPrice(bookId: String, chapterId: String, chapterIndex: Int, currentChapterIndex: Int) =
        reloadChapterEndPush(bookId, chapterId, currentChapterIndex)

    /** The coupon unlock (book/couponUnlockChapter), as [unlock], with the server's message. */
    fun requestChapterBuyInfo(bookId: String, chapterId: String, payHintShowing: Boolean) =
        unlock(bookId, { BookRepository.couponUnlockChapter(bookId, chapterId) }) { it?.message }

    /** The newbie unlock (book/newbieUnlockChapter), as [unlock], with the server's message. */
    fun requestChapterContent(bookId: String, chapterId: String) =
        unlock(bookId, { BookRepository.newbieUnlockChapter(bookId, chapterId) }) { it?.message }

    fun requestChapterUnlock(bookId: String, chapterId: String, payHintShowing: Boolean) =
        buyChapter(bookId, chapterId, payHintShowing)

    fun subscribeChapter(bookId: String, chapterId: String) = Unit

    fun refreshPreviewRecharge(bookId: String) = Unit

    /** A chapter's new end page is stored: the page is drawn again. */
    fun notifyChapterEndPushPageChanged(bookId: String, chapterIndex: Int) = refreshLoaderData.postValue(Unit)

    fun clearChapterDiscount(bookId: String) = Unit

    /**
     * The chapter-end offer was seen: its costKey goes to the server (pay/productExposure), then to
     * chapterEndExposureData, which marks it seen.
     */
    fun reportChapterEndExposure(exposure: LocalReadPageChapterEndRechargeExposure) {
        val costKey = exposure.costKey?.takeIf { it.isNotEmpty() } ?: return
        launchOnIO {
            if (PayBizManager.reportProductExposure(costKey) is RequestResult.Success) chapterEndExposureData.postValue(exposure)
        }
    }

    /** The preview's recharge offer was seen (chargeBuyNow/setExposure); the answer goes to previewExposureData. */
    fun reportPreviewExposure(bookId: String, chapterId: String) {
        launchOnIO {
            val result = (BookRepository.setRechargeBuyNowExposure(bookId, chapterId) as? RequestResult.Success)?.value
                ?: return@launchOnIO
            previewExposureData.postValue(LocalChapterPreviewRechargeBuyNowExposure(bookId, chapterId, result.isOverExposure))
        }
    }

    fun sendBookList(bookId: String, list: ArrayList<*>) = Unit

    fun updateChapterList(list: ArrayList<*>) = Unit

    /** The confirmed bulk buy (book/bulkBuyAfterConfirmed) into buy2Data. */
    fun bulkBuyConfirm(bookId: String, bulkSession: String?, meteData: String?, payOutUuid: String?, chapterId: String) =
        purchase(bookId, buy2Data) { BookRepository.commitBulkBuy(bookId, chapterId, meteData, payOutUuid) }

    /** Turns auto-buy of the book's next chapters on or off (book/setAutoBulkBuyStatus) into autoBulkBuyData. */
    fun updateBatchBuyState(bookId: String, isAuto: Boolean) =
        purchase(null, autoBulkBuyData) { BookRepository.setAutoBulkBuyStatus(bookId, isAuto) }

    /** The locked chapter's half-screen recharge offer (book/openHalfCharge) into halfChargeData. */
    fun showPreviewShop(bookId: String, chapterId: String, halfScreenCollectInfo: String) {
        launchOnIO {
            (BookRepository.openHalfCharge(bookId, chapterId, halfScreenCollectInfo) as? RequestResult.Success)?.value
                ?.let { halfChargeData.postValue(it) }
        }
    }

    /** The whole book (book/fullBuy) into buy2Data. */
    fun buyFullBook(fullBook: FullBook) = buyWholeBook(fullBook.bookId)

    fun buyWholeBook(bookId: String?) {
        val id = bookId ?: return
        purchase(id, buy2Data) { BookRepository.buyFullBook(id) }
    }

    /** unlockValue chapters from chapterId on (all left when null), without the confirm step, into buy2Data. */
    fun buyBulk(bookId: String?, chapterId: String, unlockValue: String?) {
        val id = bookId ?: return
        purchase(id, buy2Data) {
            when (val confirm = BookRepository.getBulkBuyConfirmInfo(id, chapterId, unlockValue, null)) {
                is RequestResult.Error -> confirm
                is RequestResult.Success -> BookRepository.commitBulkBuy(
                    id, chapterId, confirm.value?.pageProtocol?.requestContext?.bulkBuyMeteData, null
                )
            }
        }
    }

    /** One chapter (book/buyOneChapter), as [unlock]; its error 10011 (too few coins) opens the recharge shop. */
    fun buyChapter(bookId: String, chapterId: String, payHintShowing: Boolean) =
        unlock(bookId, { BookRepository.buyOneChapter(bookId, chapterId) }) { null }

    /**
     * Unlocks a chapter: on success the chapters are refreshed and buyData gets the answer's
     * message; an error goes to buy2Data.
     */
    private fun <T> unlock(bookId: String, request: suspend () -> RequestResult<T>, message: (T?) -> String?) {
        launchOnIO {
            when (val result = request()) {
                is RequestResult.Success -> {
                    refreshChapters(bookId)
                    buyData.postValue(ViewResult.Success(message(result.value)))
                }
                is RequestResult.Error -> buy2Data.postValue(ViewResult.Error(result.exception))
            }
        }
    }

    /** A paid order brought coins or chapters: the book is loaded again. */
    fun buyWithOrder(bookId: String, cdOrderId: String?) = refreshBookStatus(bookId)

    /** The discount's chapter (single) or its chapters (value of them) into fixedPriceData. */
    fun payChapterDiscount(bookId: String, chapterId: String, discountInfo: ChapterDiscountInfo?) {
        val info = discountInfo ?: return
        purchase(bookId, fixedPriceData) {
            if (info.isSingleChapterBuy) BookRepository.buyOneChapter(bookId, chapterId)
            else when (val confirm = BookRepository.getBulkBuyConfirmInfo(bookId, chapterId, info.value, null)) {
                is RequestResult.Error -> confirm
                is RequestResult.Success -> BookRepository.commitBulkBuy(
                    bookId, chapterId, confirm.value?.pageProtocol?.requestContext?.bulkBuyMeteData, null
                )
            }
        }
    }

    /** Unlock N: the confirm step for params.unlockValue chapters, into bulkBuyData. */
    fun unlockPayConfirm(bookId: String, chapterId: String, params: UnlockDialogParams) =
        requestBulkBuyConfirm(bookId, chapterId, params.unlockValue, null)

    private fun requestBulkBuyConfirm(bookId: String, chapterId: String, unlockValue: String?, bulkSession: String?) {
        launchOnIO {
            when (val result = BookRepository.getBulkBuyConfirmInfo(bookId, chapterId, unlockValue, bulkSession)) {
                is RequestResult.Success -> bulkBuyData.postValue(ViewResult.Success(result.value))
                is RequestResult.Error -> bulkBuyData.postValue(ViewResult.Error(result.exception))
            }
        }
    }

    fun showPayDialog(
        bookId: String?,
        chapterId: String,
        bulkBuyAllInfo: LocalBulkBuyAllInfo,
        discountInfo: Any?,
        from: Int,
        extra1: Any?,
        extra2: Any?,
    ) {
        val id = bookId ?: return
        requestBulkBuyConfirm(id, chapterId, bulkBuyAllInfo.unlockValue, bulkBuyAllInfo.bulkBuySession)
    }

    /** Back from a web payment: checks its order, into rechargeOrderStatusData. */
    fun startRecharge(payCustomData: String, isRetry: Boolean, rechargeTarget: Int, rechargeExtParam: String) =
        checkRechargeOrderStatus(payCustomData, isRetry, rechargeTarget, rechargeExtParam)

    /** After a recharge from the chapter-end offer: the chapter's end page again, the offer as it is now. */
    fun showChapterEndRecharge(
        page: ChapterEndPushPage,
        bookId: String,
        chapterId: String,
        chapterIndex: Int,
        currentChapterIndex: Int,
    ) = reloadChapterEndPush(bookId, chapterId, currentChapterIndex)

    /** The end of the chapter (comment/endChapterPush) into chapterEndPushPageData, for the chapter at chapterIndex. */
    private fun reloadChapterEndPush(bookId: String, chapterId: String, chapterIndex: Int) {
        launchOnIO {
            val page = (BookRepository.getChapterEndPush(bookId, chapterId) as? RequestResult.Success)?.value ?: return@launchOnIO
            chapterEndPushPageData.postValue(LocalChapterEndPushPage(bookId, chapterIndex, page))
        }
    }

    fun showRechargeDialog(
        bookId: String,
        chapterId: String,
        chapterIndex: Int,
        customData: String?,
        needRequest: Boolean,
        isVip: Boolean,
        payHintShowing: Boolean,
    ) = showPreviewShop(bookId, chapterId, customData.orEmpty())

    companion object {
        /** The reading a page change gathers before it is reported. */
        const val MIN_REPORT_SECONDS = 1L
    }
}

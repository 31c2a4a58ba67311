package com.tormelin.ereader.ui.activity

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.applovin.mediation.ads.MaxAdView
import com.tormelin.app.ereader.R
import com.tormelin.component.widgets.dialog.SimpleProgressDialog
import com.tormelin.ereader.ads.AdManager
import com.tormelin.ereader.ads.AdPlatform
import com.tormelin.ereader.ads.AdPlatformHelper
import com.tormelin.ereader.ads.GoogleUMPManager
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.model.ChapterDiscountInfo
import com.tormelin.ereader.model.ChapterPreviewAd
import com.tormelin.ereader.model.DailyCoinsBundleBCardInfo
import com.tormelin.ereader.model.LocalBulkBuyAllInfo
import com.tormelin.ereader.model.LocalChapterPreviewRechargeBuyNowExposure
import com.tormelin.ereader.model.LocalH5RechargeRequestItem
import com.tormelin.ereader.model.LocalReadPageChapterEndRechargeExposure
import com.tormelin.ereader.model.LocalReadPagePayHintNdAction
import com.tormelin.ereader.model.LocalRechargeResult
import com.tormelin.ereader.model.ReadPagePayRequestItem
import com.tormelin.ereader.model.ReceiveTaskPointRewardExtraAd
import com.tormelin.ereader.model.ReportReadingTimeResult
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.tormelin.ereader.readerengine.model.ReadPageChapterInfo
import com.tormelin.ereader.readerengine.page.APageLoader
import com.tormelin.ereader.readerengine.page.PageView
import com.tormelin.ereader.readerengine.page.additionalpage.AdditionalViewContainer
import com.tormelin.ereader.report.base.ReportManager
import com.tormelin.ereader.repository.ReadBizReportManager
import com.tormelin.ereader.ui.fragment.BulkBuyDialogFragment
import com.tormelin.ereader.ui.fragment.FixedPriceDialogFragment
import com.google.android.gms.ads.AdView
import com.jeremyliao.liveeventbus.LiveEventBus

class ReadBookActivity : BaseBizActivity(), View.OnTouchListener, View.OnClickListener,
    BulkBuyDialogFragment.OnBulkBuyDialogFragmentListener,
    FixedPriceDialogFragment.FixedPriceDialogFragmentListener {

    var finishOnReturn: Boolean = false
    //阅读页loading框
    lateinit var progressDialog: SimpleProgressDialog
    lateinit var loadingDialog: SimpleProgressDialog
    lateinit var backButton: ImageView

    //底栏
    lateinit var bottomBarLayout: ConstraintLayout
    lateinit var footerAdContainer: FrameLayout

    lateinit var centerContainer: FrameLayout

    lateinit var containerView: FrameLayout
    lateinit var additionalViewContainer: AdditionalViewContainer
    lateinit var pageView: PageView
    var pageLoader: APageLoader? = null

    /**
     * This is never null. Before a book loads, reads such as footerAdList see the Empty instance.
     */
    var bookInfo: ReadPageBookInfo = ReadPageBookInfo.Empty
    var footerAdPending: Boolean = false
    var closeRechargeBuyNow: Boolean = false
    var adView: View? = null

    fun hidePageView(needUpdateReadPage: Boolean) {
        // Acting only on a real visibility change keeps repeated calls from triggering extra page
        // updates.
        if (additionalViewContainer.visibility != View.INVISIBLE) {
            additionalViewContainer.visibility = View.INVISIBLE
            if (needUpdateReadPage) {
                pageLoader?.updateReadPage()
            }
        }
    }

    fun dismissProgressDialogs() {
        // Both dialogs are lateinit, so calling this before they are assigned throws.
        loadingDialog.dismiss()
        progressDialog.dismiss()
    }

    fun setupFooterAdView() {
        try {
            // The pending flag is cleared first, so it is also reset when setup returns early or
            // throws.
            footerAdPending = false
            // Any earlier footer ad is destroyed and detached before a new one is built, so
            // repeated setups never stack two banners in the container.
            adView?.run {
                AdManager.destroyAdView(this)
                footerAdContainer.removeAllViews()
            }
            // A footer ad needs both consent from GoogleUMPManager and a unit ID. Without either,
            // the center container is hidden and no ad view is created.
            val googleCanRequestAds = GoogleUMPManager.canRequestAds
            // Only the first entry for the current ad platform with a non-blank unit ID counts. If
            // none matches, the ID is empty and the setup stops below.
            val footerAdUnitId =
                bookInfo.footerAdList.firstOrNull { it.adPlatform == AdManager.currentAdPlatform() && !it.unitID.isNullOrBlank() }?.unitID
                    ?: ""
            if (footerAdUnitId.isBlank() || !googleCanRequestAds) {
                centerContainer.visibility = View.GONE
                return
            }
            // AdMob takes its unit ID through a property, while the other platform takes it in the
            // constructor.
            adView = if (AdManager.currentAdPlatform() == AdPlatform.ADMOB) {
                AdView(this).apply {
                    adUnitId = footerAdUnitId
                }
            } else {
                MaxAdView(footerAdUnitId)
            }
            footerAdContainer.addView(adView)
            // The ad load waits for the first layout pass so the container has its measured size,
            // and the listener removes itself at once so the load runs only once per setup.
            footerAdContainer.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    footerAdContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    loadFooterAd(footerAdUnitId)
                }
            })
            // The center container stays hidden while the current page shows a pay hint line. With
            // no loader or no page, the check yields null and the container is shown.
            if (pageLoader?.currentPage()?.payHintLine() == null) {
                centerContainer.visibility = View.VISIBLE
            } else {
                centerContainer.visibility = View.GONE
            }
        } catch (e: Exception) {

        }
    }

    /**
     * The flags are reset before the chapter and detail loads are requested. A result that comes
     * back later then finds a clean state.
     */
    fun resetReadingState() {
        closeRechargeBuyNow = false
        isAdPreloaded = false
        // The third argument is always true here.
        viewModel.loadBookChapter(bookId, chapterIndex2, true)
        viewModel.loadBookDetail(bookId)
        bookLoaded = false
        viewModel.setPendingPayItem(null)
        ReportManager.openReadingPage(bookId)
        ReadBizReportManager.reportOpenBook(bookId)
    }

    /**
     * Each observer is tied to this activity as lifecycle owner. Calling this more than once
     * registers every handler again.
     */
    fun observeLiveEvents() {
        LiveEventBus.get<Unit>("timeChanged").observe(this) {
            updateTime()
        }
        LiveEventBus.get("batteryChanged", Int::class.java).observe(this) {
            setElectricity(it)
        }
        //解锁当前章节
        LiveEventBus.get("readPageUnlockCurrentChapter", ReadPageChapterInfo::class.java)
            .observe(this) {
                payViewHandleActionUnlock(it, null)
            }

        //新人引导章节解锁
        LiveEventBus.get("readPageNewbieUnlockCurrentChapter", ReadPageChapterInfo::class.java)
            .observe(this) {
                newbieUnlockCurrentChapter(it)
            }

        //平台券解锁当前章节
        LiveEventBus.get("readPageUnlockCurrentChapterByCoupon", ReadPageChapterInfo::class.java)
            .observe(this) {
                unlockCurrentChapterByCoupon(it)
            }
        //刷新预览章节
        LiveEventBus.get<Unit>("readPageRefreshPreviewChapter")
            .observe(this) {
                readPageUpdate()
            }
        LiveEventBus.get<Boolean>("watchRewardAdReportSuccess")
            .observe(this) {
                mLoadHalfView?.onHalfPayDone(isRequestCoupon = it)
            }
        //从支付框中打开充值中心
        LiveEventBus.get<Unit>("readPagePayHintOpenRechargeCenter")
            .observe(this) {
                openRechargeShop()
            }
        LiveEventBus.get<Unit>("readPageInvalidateCurrent")
            .observe(this) {
                pageView.invalidateCurrentPage()
            }
        LiveEventBus.get<Unit>("readPageInvalidate")
            .observe(this) {
                pageView.invalidatePages()
            }

        LiveEventBus.get<Unit>("readPageRefreshUI")
            .observe(this) {
                refreshReadPage()
            }
        LiveEventBus.get<Unit>("readPageReloadData")
            .observe(this) {
                readPageUpdate()
            }
        LiveEventBus.get<ReadPagePayRequestItem>("readPagePayHintDoPayItem")
            .observe(this) {
                handlePayRequest(it)
            }
        LiveEventBus.get<LocalH5RechargeRequestItem>(
            "readPageSaveLocalH5RechargeRequestItem"
        ).observe(this) {
            setPendingH5RechargeItem(it)
        }
        LiveEventBus.get<Unit>("removeLocalH5RechargeRequestItem")
            .observe(this) {
                clearPendingH5RechargeItem()
            }
        LiveEventBus.get<LocalReadPagePayHintNdAction>("readPagePayHintHandleNdAction")
            .observe(this) {
                handlePayHintAction(it)
            }

        LiveEventBus.get("readPageChapterEndRemoveAdHandleNdAction", String::class.java)
            .observe(this) {
                openNdAction(it)
            }
        LiveEventBus.get("rechargeSuccess", LocalRechargeResult::class.java)
            .observe(this) {
                onRechargeSuccess(it)
            }
        LiveEventBus.get<LocalRechargeResult>("rechargeFailed")
            .observe(this) {
                onRechargeRefresh(it)
            }
        LiveEventBus.get<LocalRechargeResult>("rechargeCancel")
            .observe(this) {
                onRechargeEmpty(it)
            }
        LiveEventBus.get("readPagePayViewBulkBuy", ChapterDiscountInfo::class.java)
            .observe(this) {
                handleChapterDiscount2(it)
            }
        LiveEventBus.get<LocalBulkBuyAllInfo>("readPagePayViewBulkBuyAll")
            .observe(this) {
                handleBulkBuyInfo(it)
            }

        LiveEventBus.get("readPageUpdateAutoBulkBuyStatus", Int::class.java)
            .observe(this) {
                handleBatchBuyResult(it)
            }

        LiveEventBus.get("readPagePayHintQuestionShowDetailDesc", String::class.java)
            .observe(this) {
                showContentCloseDialog(it)
            }
        LiveEventBus.get<Int>("readPagePayHintShowCoinShopView")
            .observe(this) {
                openRechargeShop(it)
            }

        LiveEventBus.get<Unit>("readPageChapterEndAdLoad")
            .observe(this) {
                showAdIfAlive()
            }
        LiveEventBus.get<ChapterPreviewAd>("readPagePayHintNormalWatchAdClick")
            .observe(this) {
                onPreviewAdLoaded(it)
            }
        LiveEventBus.get<ChapterPreviewAd>("readPagePayHintWatchAdTaskClick")
            .observe(this) {
                onPreviewAdShown(it)
            }
        LiveEventBus.get<Unit>("readPagePopupTaskEntryInfoClick")
            .observe(this) {
                openPopupTaskNdAction()
            }
        LiveEventBus.get<Unit>("bindEmailOrAgreedCommentPrivacySuccess").observe(this) {
            openWriteComment()
        }
        LiveEventBus.get<Unit>("showReadPagePopupTaskDialogFromCoolingFinished").observe(this) {
            showPopupTaskDialog()
        }
        LiveEventBus.get<Unit>("showReadPageCoolingFinishedDialog").observe(this) {
            showCoolingFinishedFragment()
        }
        LiveEventBus.get<ReportReadingTimeResult>("readPageReportReadingTimeResult")
            .observe(this) {
                onReadingTimeReported(it)
            }
        LiveEventBus.get<ReceiveTaskPointRewardExtraAd>(
            "watchRewardAdReportSuccessHasExtraAd"
        )
            .observe(this) {
                showReceiveTaskReward2(it)
            }
        LiveEventBus.get<Unit>("readPageReturnReadRecommendContinueRead")
            .observe(this) {
                refreshVisibleOverlay()
            }

        LiveEventBus.get<DailyCoinsBundleBCardInfo>("readPageShowDailyCoinsBundleGiftView").observe(this) {
            showDailyCoinsBundleGift(it)
        }
        LiveEventBus.get<Int>("readPageRechargeItemCountdownFinished")
            .observe(this) {
                onChapterIndexChanged(it)
            }
        LiveEventBus.get<Unit>("readPagePayHintFixedPriceBuy")
            .observe(this) {
                onBookInfoRequested()
            }
        LiveEventBus.get<String>("bookshelfAddBook")
            .observe(this) {
                onBookIdUpdated(it)
            }
        LiveEventBus.get<Unit>("readPageRefreshPreviewChapterKeepCurrent")
            .observe(this) {
                onRefreshRequested()
            }
        LiveEventBus.get<String>("readPageChapterEndBookRecommendClick")
            .observe(this) {
                openNdAction2(it)
            }
        LiveEventBus.get<String>("readPageChapterEndTextLinkRecommendClick")
            .observe(this) {
                openNdAction(it)
            }
        LiveEventBus.get<ArrayList<*>>(
            "readPagePayHintRechargeCoinItemExpose"
        ).observe(this) {
            submitChapterList(it)
        }
        LiveEventBus.get<ArrayList<*>>("readPagePayHintActivityZoneExposureData")
            .observe(this) {
                submitBookList(it)
            }
        LiveEventBus.get<LocalChapterPreviewRechargeBuyNowExposure>(
            "reportReadPageRechargeBuyNowExposure"
        ).observe(this) {
            reportChapterPreviewExposure(it)
        }
        LiveEventBus.get<Unit>("readPageRechargeBuyNowClose")
            .observe(this) {
                handleRechargeBuyNowClosed()
            }
        LiveEventBus.get<LocalReadPageChapterEndRechargeExposure>(
            "readPageChapterEndRechargeExpose"
        ).observe(this) {
            onChapterEndExposure(it)
        }
        LiveEventBus.get<Int>("readPageChapterEndRechargeCountdownFinished")
            .observe(this) {
                refreshChapterPrice(it)
            }
        LiveEventBus.get<ReadPagePayRequestItem>("readPageChapterEndRechargeDoPay")
            .observe(this) {
                startEndOfChapterPay(it)
            }
        // A consent change lets setupFooterAdView be tried again, so the pending flag is cleared
        // before rebuilding.
        LiveEventBus.get<Unit>("googleUMPChanged")
            .observe(this) {
                footerAdPending = false
                // The footer is rebuilt only when the current page has none of the four
                // chapter-end lines. With no loader or no current page, nothing changes.
                pageLoader?.currentPage()?.let { chapterEndRecommendationPage ->
                    if (chapterEndRecommendationPage.chapterEndAdLine() == null
                        && chapterEndRecommendationPage.chapterEndBookRecommendLine() == null
                        && chapterEndRecommendationPage.chapterEndTextLinkLine() == null
                        && chapterEndRecommendationPage.chapterEndRechargeLine() == null
                    ) {
                        footerAdContainer.visibility = View.VISIBLE
                        setupFooterAdView()
                    }
                }
            }
    }

    fun reportPopupTaskExposure() {
        // The exposure is reported only for a valid entry, but the page entry is refreshed either
        // way.
        if (bookInfo.popupTaskEntryInfo.isValid()) {
            AdManager.reportAdEvent("admob_show_screen", "06", "page_task_reward")
        }
        pageLoader?.currentPage()?.refreshPopupTaskEntry()
    }

    fun hideChapterEndAdImage() {
        // This is the reverse of the check in the consent-change handler. needHide is null when
        // there is no current page, and then the bottom bar is left alone.
        val needHide = pageLoader?.currentPage()?.run {
            chapterEndAdLine() != null
                    || chapterEndBookRecommendLine() != null
                    || chapterEndTextLinkLine() != null
                    || chapterEndRechargeLine() != null
        }
        // The visibility guard makes this a one-time change, so later calls do not clear the back
        // button image again.
        if (needHide == true && bottomBarLayout.visibility != View.GONE) {
            bottomBarLayout.visibility = View.GONE
            backButton.setImageDrawable(null)
        }
    }

    fun isPayHintShowing(): Boolean {
        // This is false when there is no loader, no current page or no pay hint line.
        return pageLoader?.currentPage()?.payHintLine()?.isShowing()
            ?: false
    }

    fun setKeepScreenOn2(keepScreenOn: Boolean) {
        containerView.keepScreenOn = keepScreenOn
    }

    @SuppressLint("MissingPermission")
    fun loadFooterAd(footerAdUnitId: String?) {
        // A null ad view or a blank ID means setupFooterAdView did not finish, so there is nothing
        // to load.
        if (adView == null || footerAdUnitId.isNullOrBlank()) {
            return
        }
        try {
            AdManager.reportAdEvent("admob_ad_request", "03", "page_banner")
            // The banner height comes from a fixed dimension resource, and the width from
            // viewWidth.
            AdManager.loadBannerAd(
                this,
                adView,
                viewWidth,
                footerAdContainer.resources.getDimensionPixelSize(R.dimen.read_book_footer_ad_height),
                footerAdUnitId,
                object : AdPlatformHelper.AdLoadCallback {}
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun postReadPageUpdate() {
        // Posting to the page view defers the rewarded-ad preload until after the current
        // main-thread work.
        pageView.post {
            preloadRewardedAd()
        }
    }

    override fun onBuySuccess(bookId: String, success: Boolean) {
        switchProgressDialog()
        viewModel.refreshChapterList(bookId, chapterId)
    }

    /**
     * Only a dialog for the book now open reinitializes the reader. Dismissals for any other book
     * ID are ignored.
     */
    override fun onBuyDialogDismiss(bookId: String) {
        if (bookId == this.bookId) {
            initReader()
        }
    }

    var bookId: String = ""
    var chapterId: String = ""
    var chapterIndex2: Int = 0
    var appLangIdChanged = false

    var bookLoaded: Boolean = false
    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    var isAdPreloaded: Boolean = false
    var autoBuyPending: Boolean = false
}

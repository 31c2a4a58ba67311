package com.tormelin.ereader.ui.activity

import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.WindowInsetsCompat
import com.tormelin.app.ereader.R
import com.tormelin.component.httpbiz.CDHttpException
import com.tormelin.component.systembar.InitialMargin
import com.tormelin.component.systembar.InitialPadding
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.base.ViewResult
import com.tormelin.ereader.core.util.ToastUtil
import com.tormelin.ereader.model.BulkBuyConfirmPage
import com.tormelin.ereader.model.ChapterDiscountInfo
import com.tormelin.ereader.model.LocalBulkBuyAllInfo
import com.tormelin.ereader.model.LocalH5RechargeRequestItem
import com.tormelin.ereader.model.LocalReadPageChapterEndRechargeExposure
import com.tormelin.ereader.model.ReadingPushTask
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.tormelin.ereader.readerengine.model.ReadPagePayRequestItem
import com.tormelin.ereader.readerengine.page.APageLoader
import com.tormelin.ereader.readerengine.popupwindow.ReadAdjustMarginPopView
import com.tormelin.ereader.repository.PayBizManager
import com.tormelin.ereader.ui.dialog.BuyFullBookDialog
import com.tormelin.ereader.ui.fragment.BulkBuyDialogFragment
import com.tormelin.ereader.ui.fragment.FixedPriceDialogFragment
import com.tormelin.ereader.util.SpannableStrUtil
import com.tormelin.ereader.widget.CommonDialog

// Reader screen.
class ReadBookActivity : BaseBizActivity(), View.OnTouchListener, View.OnClickListener,
    BulkBuyDialogFragment.OnBulkBuyDialogFragmentListener, FixedPriceDialogFragment.FixedPriceDialogFragmentListener {
    private var bookId = ""
    private var bookName = ""
    private var chapterId = ""

    private lateinit var bookInfo: ReadPageBookInfo
    private lateinit var readBottomMenuLayout: LinearLayout
    private lateinit var backIcon: ImageView
    private lateinit var adjustMarginPopView: ReadAdjustMarginPopView
    private val animationLazy: Lazy<Animation>
    private val viewModelLazy: Lazy<ReadBookViewModel>
    private var pageLoader: APageLoader? = null
    private lateinit var activityRootContainer: FrameLayout
    private var h5RechargeRequest: LocalH5RechargeRequestItem? = null

    private var bulkBuyAllInfo: LocalBulkBuyAllInfo? = null
    private var chapterIndex3 = 0// 当前章节位置
    private var chapterIndex2 = 0
    private var readingPushTask: ReadingPushTask? = null
    private var buyFullBookDialog: BuyFullBookDialog? = null
    private var buyInProgress = false

    private var appRatingPending = false // 待展示的App评分弹窗
    private var autoBuyPending = false
    private lateinit var adContainer: FrameLayout

    private fun handleBuyResult2(r: ViewResult<*>) {
        when (r) {
            is ViewResult.Loading -> return
            is ViewResult.Success -> {
                dismissProgressDialogs()
                // The flag is cleared only on Success.
                buyInProgress = false
                buyFullBookDialog?.dismiss()
                // A Success with null data only hides the progress and the full-book dialog. The
                // reader is reloaded only when data is present.
                if (r.data != null) {
                    if (r.message.isNullOrEmpty()) {
                        ToastUtil.showToastRes(this, R.string.buy_success)
                    } else {
                        ToastUtil.showToast(this, r.message)
                    }

                    initReader()
                }
            }
            is ViewResult.Error -> {
                dismissProgressDialogs()
                r.exception?.let { ex ->
                    if (!ex.message.isNullOrBlank())
                        ToastUtil.showToast(this, ex.message)

                    // Error code 10011 opens the recharge shop after any error message has been
                    // toasted, so the user sees the reason before the shop appears.
                    if (ex is CDHttpException && ex.errorCode == 10011) {
                        // 错误码10011时打开充值
                        PayBizManager.openRechargeShop(this)
                    }
                }
            }
        }
    }

    /**
     * 清除根容器背景
     */
    private fun clearBackground() {
        // Every Throwable from clearing the background is swallowed, so a failure here never
        // reaches the caller.
        try {
            activityRootContainer?.setBackgroundDrawable(null)
        } catch (e: Throwable) {

        }
    }

    private fun onChapterEndExposure(exposure: LocalReadPageChapterEndRechargeExposure) {
        viewModel.reportChapterEndExposure(exposure)
    }

    private fun handleBulkBuyConfirm(r: ViewResult<BulkBuyConfirmPage?>) {
        when (r) {
            is ViewResult.Loading -> return
            is ViewResult.Success -> {
                dismissProgressDialogs()
                if (r.data != null && !r.data.content.message.isNullOrBlank()) {
                    CommonDialog(this).apply {
                        // Confirming reuses the bulk session and pay-out id captured earlier.
                        // Either may be null if no bulk-buy info has been stored.
                        setOnConfirmListener {
                            viewModel.bulkBuyConfirm(
                                bookId = bookId,
                                bulkSession = bulkBuyAllInfo?.bulkBuySession,
                                meteData = r.data.pageProtocol.requestContext?.bulkBuyMeteData,
                                payOutUuid = bulkBuyAllInfo?.payOutUuid,
                                chapterId = chapterId
                            )
                            dismiss()
                        }
                        // The dialog is shown before its message is set, so the coloured text is
                        // applied to a dialog that is already visible.
                        show()
                        setMessage(
                            SpannableStrUtil.buildColoredText(
                                r.data.content.message,
                                resources.getColor(R.color.main_primary_color)
                            )
                        )
                    }
                }
            }

            is ViewResult.Error -> {
                dismissProgressDialogs()
                r.exception?.let { ex ->
                    if (!ex.message.isNullOrBlank())
                        ToastUtil.showToast(this, ex.message)
                }
            }
        }
    }

    private fun refreshChapterPrice(index: Int?) {
        // A price request is sent only for the chapter currently being read. A null index never
        // matches, so nothing is sent.
        if (chapterIndex3 == index) {
            viewModel.requestChapterPrice(
                bookId,
                chapterId,
                chapterIndex2,
                chapterIndex3
            )
        }
    }

    private fun handleFixedPriceResult(r: ViewResult<*>) {
        when (r) {
            is ViewResult.Loading -> return
            is ViewResult.Success -> {
                dismissProgressDialogs()
                if (r.data != null) {
                    if (r.message.isNullOrEmpty()) {
                        ToastUtil.showToastRes(this, R.string.buy_success)
                    } else {
                        ToastUtil.showToast(this, r.message)
                    }
                }
                // Unlike a bulk or full-book buy, this reloads the reader on every Success, even
                // when data is null.
                initReader()
            }

            is ViewResult.Error -> {
                dismissProgressDialogs()
                // A failed fixed-price buy drops the cached chapter discount for this book, so a
                // later price request does not reuse it.
                viewModel.clearChapterDiscount(bookId)
                r.exception?.let { ex ->
                    if (!ex.message.isNullOrBlank())
                        ToastUtil.showToast(this, ex.message)
                }
            }
        }
    }

    private fun startEndOfChapterPay(payRequestItem: ReadPagePayRequestItem) {
        // Cleared first so that a request from an earlier payment never survives. It is set again
        // only when the pay code is supported and the custom data is non-blank.
        this.h5RechargeRequest = null
        if (!PayBizManager.isUnsupportedPayCode(payRequestItem.payCodeServer)
            && !payRequestItem.payRequestItem.payCustomData.isNullOrBlank()
        ) {
            // payCode 可用且 payCustomData 不为空时，记下 H5 充值请求
            this.h5RechargeRequest = LocalH5RechargeRequestItem(
                payCodeServer = payRequestItem.payCodeServer,
                payCustomData = payRequestItem.payRequestItem.payCustomData,
                rechargeTarget = payRequestItem.rechargeTarget,
                rechargeExtParam = payRequestItem.rechargeExtParam,
            )
        }
        PayBizManager.payWithThirdPartyUrl(
            this,
            0,
            payRequestItem.payCodeServer,
            payRequestItem.payRequestItem,
            payRequestItem.paymentTypeInfo,
            payRequestItem.rechargeTarget,
            payRequestItem.rechargeExtParam,
            "endOfChapter",
            bookId
        )
    }

    private fun handleAutoBulkBuyResult(r: ViewResult<*>) {
        when (r) {
            is ViewResult.Loading -> return
            is ViewResult.Success -> {
                // 切换当前章及前后章的自动购买状态
                bookInfo.getChapterByChapterIndex(chapterIndex3)?.previewPage
                    ?.switchAutoBulkBuyStatus()

                // At the first or last chapter the neighbour lookup can return null. The safe
                // calls then skip it. Each call toggles the status, so a second Success flips the
                // pages back.
                bookInfo.getChapterByChapterIndex(chapterIndex3 - 1)?.previewPage
                    ?.switchAutoBulkBuyStatus()

                bookInfo.getChapterByChapterIndex(chapterIndex3 + 1)?.previewPage
                    ?.switchAutoBulkBuyStatus()
                // Runs after all three previews have been toggled, so the visible page redraws
                // with their new state.
                pageLoader?.refreshPageContent()
                dismissProgressDialogs()
            }

            is ViewResult.Error -> {
                dismissProgressDialogs()
                r.exception?.let { ex ->
                    if (!ex.message.isNullOrBlank())
                        ToastUtil.showToast(this, ex.message)
                }
            }
        }
    }

    private fun onPageRefreshed(unit: Unit) {
        pageLoader?.invalidatePage()
        setupFooterAdView()
    }

    private fun handleReadingPush(task: ReadingPushTask?) {
        // A null task is ignored and keeps the previous push task and rating state.
        if (task == null) {
            return
        }
        // A task with isShow false leaves the previously stored task and bottom view untouched.
        if (task.isShow) {
            this.readingPushTask = task
            updateBottomTaskView()
        }

        val appRatingPage = task.appRatingPage
        if (appRatingPage != null && appRatingPage.hasAppEvaluate) {
            if (appRatingPage.isShow) {
                appRatingPending = false // 重置待显示状态
                showAppRatingDialog(appRatingPage)
            } else {
                // Rating is wanted but must not show yet, so it is marked pending for later
                // display.
                appRatingPending = true
            }
        } else {
            appRatingPending = false
        }
    }

    private fun onRefreshRequested(any: Any?) {
        initReader()
    }

    private fun applyWindowInsets(
        windowInsets: WindowInsetsCompat,
        initialPadding: InitialPadding,
        initialMargin: InitialMargin,
    ) {
        val top = windowInsets.systemWindowInsetTop

        // Padding is compared before it is set, so repeated inset dispatches with the same value
        // do not request a new layout. The top inset goes to the ad container only, and the other
        // sides keep their current padding.
        if (adContainer.paddingTop != top) {
            adContainer.setPadding(
                adContainer.paddingLeft,
                top,
                adContainer.paddingRight,
                adContainer.paddingBottom
            )
        }

        val bottom = windowInsets.systemWindowInsetBottom

        // The bottom system inset is applied to the root container, so content stays clear of the
        // navigation bar.
        if (activityRootContainer.paddingBottom != bottom) {
            activityRootContainer.setPadding(
                activityRootContainer.paddingLeft,
                activityRootContainer.paddingTop,
                activityRootContainer.paddingRight,
                bottom
            )
        }
    }

    private fun handleChapterDiscount(discountInfo: ChapterDiscountInfo?) {
        if (discountInfo != null) {
            viewModel.applyChapterDiscount(
                bookId = bookId,
                chapterId = chapterId,
                discountInfo = discountInfo.value
            )
        } else {
            // With no discount, the cached discount is cleared and the progress is dismissed here.
            // The non-null path leaves the dismissal to the result of the apply request.
            viewModel.clearChapterDiscount(bookId)
            dismissProgressDialogs()
        }
    }

    private fun onLoaderReset(unit: Unit) {
        pageLoader?.clearPageLoader()
    }

}

package com.tormelin.ereader.ui.activity

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.tormelin.app.ereader.R
import com.tormelin.component.widgets.dialog.SimpleProgressDialog
import com.tormelin.component.widgets.lottie.AutoLottieAnimationView
import com.tormelin.ereader.ads.GoogleUMPManager
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.core.business.CDApplication
import com.tormelin.ereader.core.util.DisplayUtil
import com.tormelin.ereader.model.BookBasicInfo
import com.tormelin.ereader.model.LocalH5RechargeRequestItem
import com.tormelin.ereader.model.LocalNdActionExtraParams
import com.tormelin.ereader.model.ReportReadingTimeResult
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.tormelin.ereader.readerengine.page.APageLoader
import com.tormelin.ereader.readerengine.page.additionalpage.AdditionalViewContainer
import com.tormelin.ereader.readerengine.popupwindow.ReadBottomPopView
import com.tormelin.ereader.readerengine.popupwindow.ReadLongPressPopView
import com.tormelin.ereader.repository.ReadBizReportManager
import com.tormelin.ereader.ui.fragment.BulkBuyDialogFragment
import com.tormelin.ereader.ui.fragment.FixedPriceDialogFragment
import com.tormelin.ereader.ui.fragment.ReturnReadRechargeRecommendCoinItemFragment
import com.tormelin.ereader.ui.fragment.ReturnReadRechargeRecommendCoinsBundleFragment
import com.tormelin.ereader.ui.fragment.ReturnReadRechargeRecommendSVIPFragment
import com.tormelin.ereader.ui.fragment.ReturnReadRechargeRecommendVIPFragment
import com.tormelin.ereader.ui.fragment.ReturnReadRecommendFragment
import com.tormelin.ereader.ui.widget.ReadPageTargetedCountDownView
import com.tormelin.ereader.util.AppBizUtils
import com.tormelin.ereader.util.NdActionUtil

class ReadBookActivity : BaseBizActivity(), View.OnTouchListener, View.OnClickListener, BulkBuyDialogFragment.OnBulkBuyDialogFragmentListener, FixedPriceDialogFragment.FixedPriceDialogFragmentListener {

    // 底部栏
    lateinit var bottomBarLayout: ConstraintLayout

    var bookId = ""

    lateinit var adContainer: FrameLayout

    lateinit var topContainer: FrameLayout

    // 底部广告容器
    lateinit var footerAdContainer: FrameLayout

    // Top的返回按钮
    lateinit var backBtn: ImageView

    // Top的折扣文案
    lateinit var bulkBuyDiscountView: TextView

    // Top批量购买引导气泡文案
    lateinit var bulkBuyPopupTipView: TextView

    lateinit var catalogIcon: ImageView

    lateinit var countDownView: ReadPageTargetedCountDownView

    lateinit var additionalViewContainer: AdditionalViewContainer

    lateinit var bottomPopView: ReadBottomPopView
    lateinit var bottomContainer: FrameLayout

    lateinit var longPressPopView: ReadLongPressPopView

    lateinit var animationView: AutoLottieAnimationView

    // 遮罩层
    lateinit var maskView: View

    var isAdShowing = false

    var footerAdPending = false

    var isAdPreloaded = false

    var pageLoader: APageLoader? = null
    var bookBasicInfo: BookBasicInfo? = null

    var finishOnReturn = false
    // 当前章节脚标
    var chapterIndex = 0

    lateinit var readBookControl: ReadBookControl

    lateinit var bookInfo: ReadPageBookInfo

    /**
     * 处理主题关系的view
     */
    fun updateThemeViews() {
        updateSystemBarStyle()
        additionalViewContainer.updateTheme()
        if (readBookControl.isNightTheme()) {
            adContainer.setBackgroundResource(R.color.night_theme_bg_color)
            // 顶部快抢
            bulkBuyPopupTipView.setBackgroundResource(R.drawable.read_book_toolbar_bulk_buy_popup_tip_night_bg)
            bulkBuyPopupTipView.setTextColor(Color.parseColor("#cccccc"))
            // 顶部返回icon
            backBtn.setImageResource(R.drawable.toolbar_light_back_btn)
            // 顶部折扣
            bulkBuyDiscountView.setBackgroundResource(R.drawable.read_page_toolbar_bulk_buy_tip_night_bg)
            bulkBuyDiscountView.setTextColor(Color.parseColor("#c3aead"))
            // 图标默认样式
            maskView.setBackgroundResource(R.drawable.read_book_footer_ad_default_night_icon)
        } else {
            adContainer.setBackgroundResource(R.color.colorPrimary)
            // 顶部快抢
            bulkBuyPopupTipView.setBackgroundResource(R.drawable.read_book_toolbar_bulk_buy_popup_tip_bg)
            bulkBuyPopupTipView.setTextColor(Color.parseColor("#fff9f9"))
            // 顶部返回icon
            backBtn.setImageResource(R.drawable.toolbar_back_btn)
            // 顶部折扣
            bulkBuyDiscountView.setBackgroundResource(R.drawable.read_page_toolbar_bulk_buy_tip_bg)
            bulkBuyDiscountView.setTextColor(resources.getColor(R.color.white))
            // 图标默认样式
            maskView.setBackgroundResource(R.drawable.read_book_footer_ad_default_icon)
        }
        // The current visibility is passed back so a theme change restyles the animation without
        // showing or hiding it.
        updatePointSquareAnimation(animationView.visibility == View.VISIBLE)
        // The countdown is only restyled while visible.
        if (countDownView.visibility == View.VISIBLE) {
            countDownView.refreshTheme()
        }
    }

    /**
     * 显示返回等按钮
     */
    fun showMenu() {
        isAdShowing = true
        bottomContainer.visibility = View.VISIBLE
        topContainer.visibility = View.VISIBLE
        topContainer.startAnimation(fadeOutAnimation)
        bottomPopView.visibility = View.VISIBLE
        bottomPopView.startAnimation(slideUpInAnimation)
        // Both values are -1 when no page loader exists, overwriting the starting chapter and page
        // defaults.
        currentChapterIndex = pageLoader?.getCurrentChapterPos()?:-1
        lastPageIndex = pageLoader?.getCurrentPagePos()?:-1
    }

    /**
     * 退出阅读：按情况弹出返奖充值推荐或返奖推荐弹窗，否则执行退出跳转并关闭页面
     */
    fun tooSimple() {
        val closeLink = bookBasicInfo?.closeLink ?:""

        // A null chapter counts as "not a preview page" in every check below.
        val chapterByChapterIndex = bookInfo.getChapterByChapterIndex(chapterIndex)
        // A preview page with a preloaded ad exits at once with report code 0, skipping the
        // recharge and recommendation dialogs and the actionUrl or MainActivity navigation below.
        if (chapterByChapterIndex?.previewPage!=null && isAdPreloaded){// 付费章节前导页
            ReadBizReportManager.reportReadExit(bookId, 0)

            finish()
            return

        }
        val returnReadRechargeRecommendState = viewModel.getReturnReadRechargeRecommendPage()
        if(chapterByChapterIndex?.previewPage!=null  // 付费章节前导页
            && !chapterByChapterIndex.previewPage!!.isMoneyEnough
            && returnReadRechargeRecommendState?.isShow == true
            && returnReadRechargeRecommendState.info!=null
            && returnReadRechargeRecommendState.info!!.isEffective
        ) {
             // The first non-null offer wins, in the order cardInfo, coinShopItem, svipItem,
             // vipItem. Each branch reports code 2 and returns without finish(), leaving closeLink
             // and actionUrl to the dialog.
             if (returnReadRechargeRecommendState.info!!.cardInfo !=null) {
                 ReturnReadRechargeRecommendCoinsBundleFragment.newInstance(
                     bookId,
                     returnReadRechargeRecommendState.info!!,
                     closeLink,
                     actionUrl
                 ).
                 show(
                     supportFragmentManager,
                     "returnReadRechargeRecommendCoinsBundleFragment"
                 )
                 ReadBizReportManager.reportReadExit(
                     bookId
                     ,  2
                 )
                 return
             }
            if (returnReadRechargeRecommendState.info!!.coinShopItem !=null) {

                ReturnReadRechargeRecommendCoinItemFragment.newInstance(
                    bookId,
                    returnReadRechargeRecommendState.info!!,
                    closeLink,
                    actionUrl
                ).
                show(
                    supportFragmentManager,
                    "returnReadRechargeRecommendCoinItemFragment"
                )
                ReadBizReportManager.reportReadExit(
                    bookId
                    , 2
                )
                return
            }
            if (returnReadRechargeRecommendState.info!!.svipItem !=null) {
                ReturnReadRechargeRecommendSVIPFragment.newInstance(
                    bookId,
                    returnReadRechargeRecommendState.info!!,
                    closeLink,
                    actionUrl
                ).
                show(
                    supportFragmentManager,
                    "returnReadRechargeRecommendSVIPFragment"
                )
                ReadBizReportManager.reportReadExit(
                    bookId
                    , 2
                )
                return
            }
            if (returnReadRechargeRecommendState.info!!.vipItem !=null) {
                ReturnReadRechargeRecommendVIPFragment.newInstance(
                    bookId,
                    returnReadRechargeRecommendState.info!!,
                    closeLink,
                    actionUrl
                ).
                show(
                    supportFragmentManager,
                    "returnReadRechargeRecommendVIPFragment"
                )
                ReadBizReportManager.reportReadExit(
                    bookId,
                    2
                )
                return
            }
        }
        // Reached when no recharge dialog was shown. Code 1 means a preview page the balance
        // cannot pay for, code 0 covers everything else, including a null chapter.
        if (chapterByChapterIndex?.previewPage!=null  // 付费章节前导页
            && !chapterByChapterIndex.previewPage!!.isMoneyEnough
        ) {
            ReadBizReportManager.reportReadExit(bookId, 1)
        }
        else{
            ReadBizReportManager.reportReadExit(bookId, 0)
        }
        // _readingTimeResult is lateinit, so it must be assigned before an exit gets this far, or
        // this read throws UninitializedPropertyAccessException.
        val returnReadRecommend = _readingTimeResult.returnReadRecommend
        if (returnReadRecommend != null && returnReadRecommend.isShow
            &&  chapterByChapterIndex?.previewPage==null){// 返奖推荐需显示 且 不是前导
            // With finishOnReturn set, the page closes here and the actionUrl and MainActivity
            // steps below never run.
            if(finishOnReturn){
                finish()
                return
            }else{
                // 启动返奖推荐书籍弹窗
                ReturnReadRecommendFragment.newInstance(
                    bookId,
                    chapterId,
                    returnReadRecommend.showType,
                    returnReadRecommend.hasRewardList,
                    closeLink,
                    actionUrl
                ) .show(supportFragmentManager,"returnReadRecommendFragment")
                return
            }
        }
        // A non-blank actionUrl takes priority over closeLink. The main activity is marked opened
        // before the action runs.
        if (actionUrl!=null && actionUrl.isNotBlank()) {
            AppBizUtils.setMainActivityOpened()
            NdActionUtil.executeAction(
                this,
                actionUrl,
                LocalNdActionExtraParams(isReplaceMsg = true)
            )
        }else{
            val appBizUtils = AppBizUtils
            val mainActivityIsOpen = appBizUtils.isMainActivityOpen()
            // MainActivity is started only for a non-blank closeLink when it is not already open.
            // Otherwise the page just finishes.
            if (closeLink.isNotBlank() && !mainActivityIsOpen){
                MainActivity.start(this)
                appBizUtils.setMainActivityOpened()
            }
        }
        finish()
    }
    lateinit var progressDialog: SimpleProgressDialog
    lateinit var loadingDialog: SimpleProgressDialog
    lateinit var _readingTimeResult: ReportReadingTimeResult

    var h5RechargeRequest: LocalH5RechargeRequestItem? = null

    /**
     * The pending request is used at most once and cleared even when null, so a repeat call does
     * nothing until a new request is set.
     */
    fun tooYoung() {// 再去充值
        h5RechargeRequest?.let { item ->
            // 显示进度条对话框
            switchProgressDialog2()
            viewModel.startRecharge(
                item.payCustomData, false
                , item.rechargeTarget, item.rechargeExtParam
            )
        }
        h5RechargeRequest = null
    }

    /**
     * The loading dialog is replaced by the progress dialog. Both are lateinit and must be created
     * first.
     */
    fun switchProgressDialog2() {
        loadingDialog.dismiss()
        progressDialog.show()
    }

    /**
     * 更新广告容器
     */
    fun updateFooterAd() {
        // 查看用户授权
        val googleUMPAuthorization = GoogleUMPManager.canRequestAds
        // Without consent the method returns before the margin code, so the bottom bar keeps
        // whatever bottomMargin it had.
        if (!googleUMPAuthorization) {
            // 未授权时隐藏广告容器
            if (footerAdContainer.visibility != View.GONE) {
                footerAdContainer.visibility = View.GONE
            }
            return
        }

        // Any exception here is swallowed, so the container visibility and bottom bar margin may
        // stay as they were before the call.
        try {
            val lastChapterOfUnlockRange =
                pageLoader?.getCurrentPage()?.getPayHintLine()
            // A pay hint line on the current page hides the footer ad. A null loader or page gives
            // null, which lets the ad show.
            val freeConditionData = lastChapterOfUnlockRange != null

            if (bookInfo.hasFooterAd() && !freeConditionData
            ) {
                val defaultHeight = footerAdHeight
                // 广告容器显示
                if (footerAdContainer.visibility != View.VISIBLE) {
                    footerAdContainer.visibility = View.VISIBLE
                }
                // 底部栏高度
                if (bottomBarLayout.visibility == View.VISIBLE) {
                    val bottomToolbarLayoutParams = bottomBarLayout.layoutParams
                    if (bottomToolbarLayoutParams is ViewGroup.MarginLayoutParams) {
                        bottomToolbarLayoutParams.bottomMargin = defaultHeight
                        bottomBarLayout.layoutParams = bottomToolbarLayoutParams
                    }
                }
                // This method only ever sets the flag to true, never clears it.
                if (!footerAdPending) {
                    footerAdPending = true
                }
            } else {
                // 广告容器隐藏
                if (footerAdContainer.visibility != View.GONE) {
                    footerAdContainer.visibility = View.GONE
                }
                // 底部栏高度
                if (bottomBarLayout.visibility == View.VISIBLE) {
                    val bottomToolBarLayoutParams = bottomBarLayout.layoutParams
                    if (bottomToolBarLayoutParams is ViewGroup.MarginLayoutParams) {
                        bottomToolBarLayoutParams.bottomMargin = 0
                        bottomBarLayout.layoutParams = bottomToolBarLayoutParams
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }

    fun positionLongPressPopView() {
        // Visibility is set first, but width and height are still 0 if the popup has not been laid
        // out yet.
        longPressPopView.visibility = View.VISIBLE
        val winDecorView = window.decorView
        val decorViewWidth = winDecorView.width
        // If the popup would pass the window's right edge, it goes left of the icon. Example:
        // width 1080, icon x 900, popup width 300 gives 1200 > 1080, so x = 900 - 300 = 600.
        if(catalogIcon.x+longPressPopView.width> decorViewWidth){
            longPressPopView.x = catalogIcon.x-longPressPopView.width
        }else{
            longPressPopView.x = catalogIcon.x+catalogIcon.width
        }
        // The popup sits above the icon with a 10px gap, shifted up by the top offset in px.
        // Example: icon y 300, offset 50, height 200 gives 40, so y = 40. With icon y 200 the
        // result is -60, so y falls back to 150 with no gap.
        if (catalogIcon.y -
            DisplayUtil.dp2px(this, readBookControl.getTopOffset())
            - longPressPopView.height
            - 10f < 0) {
            longPressPopView.y = catalogIcon.y -
                    DisplayUtil.dp2px(
                        this,
                        readBookControl.getTopOffset()
                    )
        } else {
            longPressPopView.y = catalogIcon.y -
                    DisplayUtil.dp2px(
                        this,
                        readBookControl.getTopOffset()
                    ) -
                    longPressPopView.height - 10f
        }
    }
    var actionUrl = ""
    var chapterId = ""
    var currentChapterIndex = 0 // 开始阅读章节值
    var lastPageIndex = 0 // 开始阅读页码数

    companion object{
        /**
         * footerAdHeight is in pixels and is read once from the application instance. That
         * instance must exist before the companion is first touched.
         */
        @JvmField
        val footerAdHeight =
            CDApplication.getInstance().resources.getDimensionPixelSize(R.dimen.read_book_footer_ad_height)
    }

}

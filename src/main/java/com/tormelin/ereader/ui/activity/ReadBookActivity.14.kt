package com.tormelin.ereader.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.tormelin.component.widgets.lottie.AutoLottieAnimationView
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.model.BookBasicInfo
import com.tormelin.ereader.model.ChapterDiscountInfo
import com.tormelin.ereader.model.LocalBulkBuyAllInfo
import com.tormelin.ereader.model.LocalReadPageChapterEndRechargeExposure
import com.tormelin.ereader.model.LocalRechargeOrderStatusResult
import com.tormelin.ereader.model.LocalRechargeResult
import com.tormelin.ereader.model.ReadIntentionData
import com.tormelin.ereader.model.ReturnReadRechargeRecommendPage
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.tormelin.ereader.readerengine.page.APageLoader
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndRechargeCoinsBundleTxtLine
import com.tormelin.ereader.readerengine.popupwindow.ReadAdjustMarginPopView
import com.tormelin.ereader.readerengine.popupwindow.ReadBottomPopView
import com.tormelin.ereader.readerengine.popupwindow.ReadSettingsPopView
import com.tormelin.ereader.ui.fragment.BulkBuyDialogFragment
import com.tormelin.ereader.ui.fragment.FixedPriceDialogFragment
import com.tormelin.ereader.ui.fragment.ReadPageRechargeDialogFragment
import com.tormelin.ereader.ui.fragment.ReturnReadRechargeRecommendCoinItemFragment
import com.tormelin.ereader.ui.fragment.ReturnReadRechargeRecommendCoinsBundleFragment
import com.tormelin.ereader.ui.fragment.ReturnReadRechargeRecommendSVIPFragment
import com.tormelin.ereader.ui.fragment.ReturnReadRechargeRecommendVIPFragment
import com.jeremyliao.liveeventbus.LiveEventBus
import kotlin.math.abs

/**
 * 阅读页面
 */

class ReadBookActivity : BaseBizActivity(),
    View.OnTouchListener,
    View.OnClickListener,
    BulkBuyDialogFragment.OnBulkBuyDialogFragmentListener,
    FixedPriceDialogFragment.FixedPriceDialogFragmentListener {
    private var bookId = ""
    private var bookName = ""
    private var chapterId = ""
    private var chapterIndex2 = 0
    private var chapterIndex3 = 0
    private var chapterPageIndex = 0
    private var openBookRequestId = 1
    lateinit var readBookControl: ReadBookControl
    lateinit var bookInfo: ReadPageBookInfo
    private var pageLoader: APageLoader? = null

    private var targetedCountDownDuration = ""
    private var fromBookstore: Boolean = false
    private var bulkBuyAllInfo: LocalBulkBuyAllInfo? = null
    private var chapterDiscountInfo: ChapterDiscountInfo? = null
    private var autoBuyPending = false // 标记是否有自动付费待处理

    // 积分方
    private lateinit var animationView: AutoLottieAnimationView

    override fun onTouch(v: View, event: MotionEvent): Boolean {

        val x = event.x
        val y = event.y
        // DOWN, MOVE and UP are consumed so the rest of the gesture keeps arriving here. Any other
        // action returns false and changes no reader state.
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (readBookControl.isScrollMode()) {
                    handleActionDownForScrollMode(x, y)
                } else {
                    handleActionDownForPageMode(x, y)
                }
                true
            }

            MotionEvent.ACTION_MOVE -> {
                // A move counts as a drag only after it drifts more than 5 px horizontally from
                // startX. Vertical movement never sets isTouchMove. Once isFlip is set it stays
                // set until ACTION_UP, even if the finger comes back within 5 px.
                readBookControl.isTouchMove = abs(readBookControl.startX - x) > 5
                if (readBookControl.isTouchMove) {
                    readBookControl.isFlip = true
                }
                if (readBookControl.isFlip) {
                    readBookControl.onScroll(readBookControl.startTouchPoint, event)
                }
                true
            }

            MotionEvent.ACTION_UP -> {
                readBookControl.isFlip = false
                // 在调用停止滚动前 需要先记录拖拽状态
                val isDragging = readBookControl.isDragging
                // Outside scroll mode, the menu region decides first. An UP inside menuRect
                // toggles the menu and returns before scrollCurPage, even when the gesture was a
                // drag. An UP elsewhere while the menu is showing only closes the menu.
                if (!readBookControl.defaultReadSetting.isScrollModeStatus) {
                    if (x in readBookControl.menuRect.left..readBookControl.menuRect.right && y in readBookControl.menuRect.top..readBookControl.menuRect.bottom) {
                        readBookControl.stopScroll()
                        readBookControl.readMenuVisibility = !readBookControl.readMenuVisibility
                        return true
                    } else {
                        if (readBookControl.readMenuVisibility) {
                            readBookControl.stopScroll()
                            readBookControl.readMenuVisibility = false
                            return true
                        }
                    }
                }

                readBookControl.stopScroll()
                // An UP with no move and no drag is a tap and toggles the menu. Anything else lets
                // the reader settle the current page.
                if (!readBookControl.isTouchMove && !isDragging) {
                    readBookControl.readMenuVisibility = !readBookControl.readMenuVisibility
                } else {
                    readBookControl.scrollCurPage()
                }
                true
            }

            else -> false
        }
    }

    private lateinit var topContainer: FrameLayout
    private lateinit var bottomContainer: FrameLayout
    private lateinit var adjustMarginPopView: ReadAdjustMarginPopView
    private lateinit var settingsPopView: ReadSettingsPopView
    private lateinit var bottomPopView: ReadBottomPopView
   private var bookBasicInfo:BookBasicInfo?=null


    /**
     * Nothing happens unless the bottom container is visible. Only exit animations are started
     * here; visibility is not changed.
     */
    private fun hideOverlayViews() {
        if (bottomContainer.visibility == View.VISIBLE) {
            if (topContainer.visibility == View.VISIBLE) {
                topContainer.startAnimation(getAnimation())
            }
            val viewList = listOf(
                bottomPopView,
                settingsPopView,
                adjustMarginPopView
            )
            viewList.forEach { readPopView ->
                if (readPopView.visibility == View.VISIBLE) {
                    readPopView.startAnimation(getSlideDownOutAnimation())
                }
            }
        }
    }

    /**
     * 积分方
     */
    private fun updatePointSquareAnimation(willShowPopup: Boolean) {
        // A running animation is cancelled first, so a day/night switch restarts from the right
        // asset folder. The view is shown only when pointSquareIsOpen is true and a popup will
        // show. A null bookBasicInfo hides it. Any exception is swallowed, which leaves the view
        // as it was.
        try {
            if (animationView.isAnimating) {
                animationView.cancelAnimation()
            }
            if (bookBasicInfo?.pointSquareIsOpen == true && willShowPopup) {
                if (animationView.visibility != View.VISIBLE) {
                    animationView.visibility = View.VISIBLE
                }

                if (readBookControl.isNightMode()) {
                    animationView.setImageAssetsFolder("readPagePointSquareNight/images/")
                    animationView.setAnimation("readPagePointSquareNight/data.json")
                    animationView.playAnimation()
                } else {
                    animationView.setImageAssetsFolder("readPagePointSquareDaylight/images/")
                    animationView.setAnimation("readPagePointSquareDaylight/data.json")
                    animationView.playAnimation()
                }
            } else {
                if (animationView.visibility != View.GONE) {
                    animationView.visibility = View.GONE
                }
            }
        } catch (_: Exception) {
        }
    }

    private val isPayHintShowing: Boolean
        get() = if (bottomPopView != null) {
            bottomPopView!!.payHintShowing
        } else false

    /**
     * Each call loads a new Animation, so views animated together never share one instance.
     */
    private fun getAnimation(): Animation {
        return AnimationUtils.loadAnimation(this, R.anim.anim_up)
    }

    private fun getSlideUpInAnimation(): Animation {
        return AnimationUtils.loadAnimation(this, R.anim.slide_up_in)
    }

    private fun getSlideDownOutAnimation(): Animation {
        return AnimationUtils.loadAnimation(this, R.anim.slide_down_out)
    }

    override fun getViewModel(): ReadBookViewModel {
        return super.getViewModel() as ReadBookViewModel
    }

    override fun onBulkBuyAll(
        bookId: String?,
        remoteBulkBuyAllInfo: RemoteBulkBuyAllInfo?,
        unlockNumber: String?
    ) {
        // A fresh RechargeStats replaces the previous one, so flags from an earlier payment flow
        // do not carry into this one.
        getViewModel().rechargeStats = RechargeStats()
        getViewModel().rechargeStats.setFrom(RechargeFrom.BULK_PAGE)
        getViewModel().rechargeStats.isRechargeResult = false
        getViewModel().rechargeStats.paySource = 1
        getViewModel().rechargeStats.isFullBuy = true
        // remoteBulkBuyAllInfo must be non-null. The !! throws before any dialog is shown.
        getViewModel().rechargeStats.buyCount = remoteBulkBuyAllInfo!!.chapterCount
        val localBulkBuyAllInfo = LocalBulkBuyAllInfo()
        localBulkBuyAllInfo.totalPrice = remoteBulkBuyAllInfo.totalPrice
        localBulkBuyAllInfo.coinPrice = remoteBulkBuyAllInfo.coinPrice
        localBulkBuyAllInfo.discount = remoteBulkBuyAllInfo.discount
        // The unlock value comes from the caller, not from the remote info. Every other field is
        // copied from the remote info.
        localBulkBuyAllInfo.unlockValue = unlockNumber
        localBulkBuyAllInfo.buyAllDes = remoteBulkBuyAllInfo.buyAllDes
        localBulkBuyAllInfo.buyAllTxt = remoteBulkBuyAllInfo.buyAllTxt
        localBulkBuyAllInfo.chapterCount = remoteBulkBuyAllInfo.chapterCount
        localBulkBuyAllInfo.isUnlockBuyBottom = remoteBulkBuyAllInfo.isUnlockBuyBottom
        localBulkBuyAllInfo.isUnlockNumBuy = remoteBulkBuyAllInfo.isUnlockNumBuy
        localBulkBuyAllInfo.newBookNum = remoteBulkBuyAllInfo.newBookNum
        switchProgressDialog()
        getViewModel().showPayDialog(
            bookId,
            chapterId,
            localBulkBuyAllInfo,
            null,
            PAY_DIALOG_FROM_READ_PAGE_BULK,
            null,
            null
        )
    }

    override fun onBuyAll(bookId: String?) {
        switchProgressDialog()
        getViewModel().buyWholeBook(bookId)
    }

    override fun onPayCancel() {
    }

    override fun onPayConfirm(
        bookId: String?,
        remoteBulkBuyAllInfo: RemoteBulkBuyAllInfo,
        unlockValue: String?
    ) {
        switchProgressDialog()
        // The unlock value passed in decides the bulk purchase, and it is paired with the chapter
        // currently held by the activity.
        getViewModel().buyBulk(bookId, chapterId, unlockValue)
    }

    override fun onUnlockBulk(unlockDialogParams: UnlockDialogParams) {
        // Same stats setup as the bulk-buy-all path, but without isFullBuy or buyCount.
        getViewModel().rechargeStats = RechargeStats()
        getViewModel().rechargeStats.setFrom(RechargeFrom.BULK_PAGE)
        getViewModel().rechargeStats.isRechargeResult = false
        getViewModel().rechargeStats.paySource = 1
        getViewModel().unlockPayConfirm(bookId, chapterId, unlockDialogParams)
    }

    override fun onUnlockPayCancel() {
    }

    /**
     * The level id defaults to "0" rather than null.
     */
    private var readLevelId: String? = "0"

    private var timeAndBatteryReceiver: TimeAndBatteryInfoReceiver? =
        TimeAndBatteryInfoReceiver()

    private inner class TimeAndBatteryInfoReceiver : BroadcastReceiver() {
        // Unregistering also clears the field. register() passes whatever the field holds at that
        // moment.
        fun unregister() {
            unregisterReceiver(timeAndBatteryReceiver)
            timeAndBatteryReceiver = null
        }

        fun register() {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_TIME_TICK)
                addAction(Intent.ACTION_BATTERY_CHANGED)
            }


            // TIME_TICK and BATTERY_CHANGED are system broadcasts, so a non-exported receiver
            // still gets them. BATTERY_CHANGED is sticky, so the current level arrives right after
            // registering.
            ContextCompat.registerReceiver(
                this@ReadBookActivity,
                timeAndBatteryReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }

        override fun onReceive(context: Context, intent: Intent) {
            // Ticks and battery updates are dropped while the read page is not active, not queued.
            if (readBookControl.isReadPageActive) {
                val action = intent.action
                if (Intent.ACTION_TIME_TICK == action) {
                    LiveEventBus.get(READ_PAGE_TIME_CHANGE).post(Unit)
                } else if (Intent.ACTION_BATTERY_CHANGED == action) {
                    // "level" is the raw battery level, measured against the battery's scale
                    // rather than a fixed 100. It is 0 when the extra is missing.
                    val level = intent.getIntExtra("level", 0)
                    LiveEventBus.get(READ_PAGE_BATTERY_CHANG).post(level)
                }
            }
        }
    }


    /**
     * 处理充值结果
     */
    private fun dispatchRechargeResult(
        result: LocalRechargeResult,
        needRequest200185: Boolean
    ) {
        // Recommendation and recharge dialogs are closed before the follow-up runs.
        // dismissAllowingStateLoss keeps this working after the state is saved. A failure on one
        // fragment is swallowed so the others still close.
        for (f in supportFragmentManager.fragments) {
            try {
                when (f) {
                    is ReturnReadRechargeRecommendCoinsBundleFragment -> f.dismissAllowingStateLoss()
                    is ReturnReadRechargeRecommendCoinItemFragment -> f.dismissAllowingStateLoss()
                    is ReturnReadRechargeRecommendSVIPFragment -> f.dismissAllowingStateLoss()
                    is ReturnReadRechargeRecommendVIPFragment -> f.dismissAllowingStateLoss()
                    is ReadPageRechargeDialogFragment -> f.dismissAllowingStateLoss()
                }
            } catch (_: Throwable) {
            }
        }
        // VIP充值后清除VIP推荐
        if (result.rechargeExtParam == "rechargeExtParamReadPageVip") {
            val localPageData: ReturnReadRechargeRecommendPage? =
                viewModel.rechargeRecommendPage
            if (localPageData?.info?.vipItem != null) {
                viewModel.updateRechargeRecommend(null)
            }
        }
        // The recharge target picks the follow-up purchase. For 102 and 103, the saved bulk or
        // discount info must be present. Otherwise the chain falls through to the final else,
        // which refreshes the book instead of buying.
        if (result.rechargeTarget == 103 && chapterDiscountInfo != null) {
            switchProgressDialog2()
            viewModel.payChapterDiscount(bookId, chapterId, chapterDiscountInfo)
        } else if (result.rechargeTarget == 101) {
            switchProgressDialog2()
            viewModel.buyWholeBook(bookId)
        } else if (result.rechargeTarget == 102 && bulkBuyAllInfo != null) {
            switchProgressDialog2()
            viewModel.buyBulk(bookId, chapterId, bulkBuyAllInfo!!.unlockValue)
        } else if (result.rechargeTarget == 100) {
            switchProgressDialog2()
            viewModel.buyChapter(bookId, chapterId, isPayHintShowing)
        } else if (result.rechargeTarget == 104) {
            // 走支付订单流
            switchProgressDialog2()
            viewModel.buyWithOrder(bookId, result.cdOrderId)
        } else if (result.rechargeTarget == 105) {
            val chapter =
                bookInfo.getChapterByChapterIndex(chapterIndex3)
            val chapterEndPushPage = chapter?.chapterEndPushPage
            if (chapterEndPushPage != null) {
                viewModel.showChapterEndRecharge(
                    chapterEndPushPage,
                    bookId,
                    chapterId,
                    chapterIndex2,
                    chapterIndex3
                )
            }
        } else if (result.rechargeTarget == 106 || result.rechargeTarget == 107) {
            switchProgressDialog()
            viewModel.showRechargeDialog(
                bookId,
                chapterId,
                chapterIndex3,
                result.customData,
                needRequest200185,
                result.rechargeTarget == 107,
                isPayHintShowing
            )
        } else {
            viewModel.refreshAfterRecharge(bookId)
        }
    }

    /**
     * Events for another book are ignored. The chapter model is updated before the current page
     * line is refreshed. Only the page on screen is redrawn.
     */
    private fun updateRechargeExposure(info: LocalReadPageChapterEndRechargeExposure) {
        if (info.bookId == bookId) {
            val chapter = bookInfo.getChapterByChapterIndex(info.chapterIndex)
            if (chapter != null) {
                // 同步更新底层chapterEndTagChargeInfo的costKey
                chapter.chapterEndPushPage?.chapterEndTagChargeInfo?.updateRechargeExposure(info.costKey)
                // 刷新当前页章末充值行的曝光
                if (pageLoader != null) {
                    val page = pageLoader!!.getCurrentPage()
                    if (page != null) {
                        val pageItemChargeInfo: ChapterEndRechargeCoinsBundleTxtLine? =
                            page.getRechargeCoinsBundleLine()
                        if (pageItemChargeInfo != null) {
                            pageItemChargeInfo.refreshExposure()
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the recharge dialog is closed here. The result is then rebuilt from the order status
     * and sent through the normal dispatch, always with needRequest200185 = false.
     */
    private fun handleRechargeOrderStatus(
        result: LocalRechargeOrderStatusResult
    ) {
        for (f in supportFragmentManager.fragments) {
            if (f is ReadPageRechargeDialogFragment) {
                f.dismissAllowingStateLoss()
            }
        }
        val toResult =
            LocalRechargeResult(result.rechargeTarget, result.rechargeExtParam, customData = result.customData)
        dispatchRechargeResult(toResult, false)
    }

    companion object {
        /**
         * Returns null when ctx or input is null, when bookId is null or empty, or when building
         * the intent throws.
         */
        fun createStartIntent(
            ctx: Context?,
            input: ReadIntentionData?,
            from: String = "",
            fromExtParam: String = "",
            isChangeBook: Boolean = false,
            appLangIdChanged: Boolean = false,
            sendId: String = "",
            taskId: String = "0",
            fromBookstore: Boolean = false,
        ): Intent? {
            if (ctx == null || input == null) {
                return null
            }
            try {
                if (!input.bookId.isNullOrEmpty()) {
                    val intent = Intent(ctx, ReadBookActivity::class.java).apply {
                        // With REORDER_TO_FRONT, an existing reader in the task is brought forward
                        // instead of a new one being created.
                        flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        putExtra(BOOK_ID, input.bookId)
                        putExtra(BOOK_NAME, input.bookName)
                        putExtra(CHAPTER_INDEX, input.chapterIndex)
                        putExtra(CHAPTER_PAGE_INDEX, input.chapterPageIndex)
                        putExtra(FROM, from)
                        putExtra(FROM_EXT_PARAM, fromExtParam)
                        putExtra(IS_CHANGE_BOOK, isChangeBook)
                        putExtra(APP_LANG_ID_CHANGED, appLangIdChanged)
                        putExtra(SEND_ID, sendId)
                        // taskId travels under the TARGETED_COUNTDOWN_DURATION key, and its
                        // default is "0".
                        putExtra(TARGETED_COUNTDOWN_DURATION, taskId)
                        putExtra(REQ_EVENT_PARAM_FROM_BOOKSTORE, fromBookstore)
                    }
                    return intent
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        fun startReadBook(
            ctx: Context?,
            input: ReadIntentionData?,
            from: String = "",
            fromExtParam: String = "",
            isChangeBook: Boolean = false,
            appLangIdChanged: Boolean = false,
            sendId: String = "",
            taskId: String = "0",
            fromBookstore: Boolean = false,
        ) {
            val intent = createStartIntent(
                ctx,
                input,
                from,
                fromExtParam,
                isChangeBook,
                appLangIdChanged,
                sendId,
                taskId,
                fromBookstore
            )
            // When no intent can be built, nothing is started and the caller gets no signal.
            if (intent != null && ctx != null) {
                ctx.startActivity(intent)
            }
        }

        const val APPEND_READLEVELID_REPORT = "0001"
        const val APPEND_READ_DURATION_REPORT = "0002"
        const val UPDATE_READLEVELID_REPORT = "0003"
        const val CreateOrderExt = "CreateOrderExt"
        /**
         * These extra keys must match whatever reads the start intent. Renaming one silently drops
         * that value.
         */
        private const val BOOK_ID = "bookId"
        private const val BOOK_NAME = "bookName"
        private const val CHAPTER_INDEX = "chapterIndex"
        private const val CHAPTER_PAGE_INDEX = "chapterPageIndex"
        private const val FROM = "from"
        private const val FROM_EXT_PARAM = "fromExtParam"
        private const val SEND_ID = "sendId"
        private const val IS_CHANGE_BOOK = "isChangeBook"
        private const val APP_LANG_ID_CHANGED = "appLangIdChanged"
        private const val TARGETED_COUNTDOWN_DURATION = "targetedCountDownDuration"
        private const val REQ_EVENT_PARAM_FROM_BOOKSTORE = "fromBookstore"
        private const val BOOK_DETAIL_TIPS = "book_detail_tips"
        private const val READ_MENU = "read_menu"
        /**
         * LiveEventBus channel names. Subscribers must use the same strings to get time and
         * battery updates.
         */
        private const val READ_PAGE_TIME_CHANGE = "timeChanged"
        private const val READ_PAGE_BATTERY_CHANG = "batteryChanged"

    }
}

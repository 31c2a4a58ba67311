package com.tormelin.ereader.readerengine.page.additionalpage

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.ChapterDiscountInfo
import com.tormelin.ereader.model.ChapterPreviewAd
import com.tormelin.ereader.model.LocalBulkBuyAllInfo
import com.tormelin.ereader.model.LocalChapterPreviewRechargeBuyNowExposure
import com.tormelin.ereader.model.LocalReadPagePayHintNdAction
import com.tormelin.ereader.model.LocalRechargeShopActivityZoneListItem
import com.tormelin.ereader.model.PaymentTypeInfo
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.readerengine.model.ReadPageChapterInfo
import com.tormelin.ereader.readerengine.model.ReadPagePayRequestItem
import com.tormelin.ereader.ui.adapter.ReadPagePayHintDActivityZoneListAdapter
import com.tormelin.ereader.ui.adapter.ReadPagePayHintDSubsListAdapter
import kotlin.math.roundToInt

/**
 * The pay hint on a locked chapter's preview page: the chapter's price and the user's coins (from
 * the chapter's previewPage, with the "?" of the price's description), the unlock button, the
 * buy-now offer (unless closed on this book), newbie and coupon unlocks, bulk discount, buy-all,
 * coin shop, recharge centre and link buttons the preview info offers, the watch-ad button of the
 * chapter's preview ad (with the watch-ad task's cooling percent), the auto-buy switch, and the
 * subscription and activity-zone cards. Its taps post the events the reader acts on.
 */
class ChapterPayHintView(
    context: Context,
    private val chapterInfo: ReadPageChapterInfo?,
    private val buyNowClosed: Boolean = false,
) : AdditionalTxtLineView(context) {

    private val contentView: View =
        LayoutInflater.from(context).inflate(R.layout.read_page_pay_hint_view, this, true)
    private val priceView: TextView = findViewById(R.id.payHintPriceView)
    private val balanceView: TextView = findViewById(R.id.payHintBalanceView)
    private val buyButton: TextView = findViewById(R.id.payHintBuyButton)
    private val watchAdButton: TextView = findViewById(R.id.payHintWatchAdButton)
    private val questionView: TextView = findViewById(R.id.payHintQuestionView)
    private val coinShopButton: TextView = findViewById(R.id.payHintCoinShopButton)
    private val rechargeCenterButton: TextView = findViewById(R.id.payHintRechargeCenterButton)
    private val ndActionView: TextView = findViewById(R.id.payHintNdActionView)
    private val newbieUnlockButton: TextView = findViewById(R.id.payHintNewbieUnlockButton)
    private val couponUnlockButton: TextView = findViewById(R.id.payHintCouponUnlockButton)
    private val bulkDiscountButton: TextView = findViewById(R.id.payHintBulkDiscountButton)
    private val buyAllButton: TextView = findViewById(R.id.payHintBuyAllButton)
    private val buyNowGroup: View = findViewById(R.id.payHintBuyNowGroup)
    private val buyNowView: TextView = findViewById(R.id.payHintBuyNowView)
    private val autoBuyLabel: TextView = findViewById(R.id.payHintAutoBuyLabel)
    private val autoBuySwitch: SwitchCompat = findViewById(R.id.payHintAutoBuySwitch)
    private val subsTitleView: TextView = findViewById(R.id.payHintSubsTitle)
    private val subsListView: RecyclerView = findViewById(R.id.payHintSubsList)
    private val zoneTitleView: TextView = findViewById(R.id.payHintActivityZoneTitle)
    private val zoneListView: RecyclerView = findViewById(R.id.payHintActivityZoneList)

    private val subsAdapter = ReadPagePayHintDSubsListAdapter()
    private val zoneAdapter = ReadPagePayHintDActivityZoneListAdapter()

    /** Offers already reported as seen: from updateCostKeys, and those this view reported. */
    private val exposedKeys = HashSet<String>()

    private var buyNowExposed = false

    /** The watch-ad task's progress, 0–1, as the reader last set it. */
    var watchAdTaskPercent = 0f
        private set

    init {
        subsListView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        subsListView.adapter = subsAdapter
        zoneListView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        zoneListView.adapter = zoneAdapter

        buyButton.setOnClickListener {
            chapterInfo?.let { LiveEventBus.get("readPageUnlockCurrentChapter", ReadPageChapterInfo::class.java).post(it) }
        }
        newbieUnlockButton.setOnClickListener {
            chapterInfo?.let { LiveEventBus.get("readPageNewbieUnlockCurrentChapter", ReadPageChapterInfo::class.java).post(it) }
        }
        couponUnlockButton.setOnClickListener {
            chapterInfo?.let { LiveEventBus.get("readPageUnlockCurrentChapterByCoupon", ReadPageChapterInfo::class.java).post(it) }
        }
        // A watch-ad task's ad and a one-off ad post different events; both watch the ad.
        watchAdButton.setOnClickListener {
            val ad = chapterInfo?.previewPage?.previewAd ?: return@setOnClickListener
            val event = if (ad.isWatchAdTaskType()) "readPagePayHintWatchAdTaskClick" else "readPagePayHintNormalWatchAdClick"
            LiveEventBus.get<ChapterPreviewAd>(event).post(ad)
        }
        val info = { chapterInfo?.previewPage?.previewInfo }
        questionView.setOnClickListener { LiveEventBus.get<String>("readPagePayHintQuestionShowDetailDesc").post(info()?.priceDesc) }
        coinShopButton.setOnClickListener {
            LiveEventBus.get<Int>("readPagePayHintShowCoinShopView").post(chapterInfo?.previewPage?.balance ?: 0)
        }
        rechargeCenterButton.setOnClickListener { LiveEventBus.get<Unit>("readPagePayHintOpenRechargeCenter").post(Unit) }
        bulkDiscountButton.setOnClickListener {
            info()?.discountInfo?.let { LiveEventBus.get("readPagePayViewBulkBuy", ChapterDiscountInfo::class.java).post(it) }
        }
        // Buying all that is left: no count and no link, so the reader buys at once.
        buyAllButton.setOnClickListener {
            LiveEventBus.get<LocalBulkBuyAllInfo>("readPagePayViewBulkBuyAll").post(LocalBulkBuyAllInfo().apply { buyAllTxt = info()?.buyAllTxt })
        }
        buyNowView.setOnClickListener { pay(LocalRechargeShopActivityZoneListItem(coinShopItem = info()?.rechargeBuyNow?.coinShopItem)) }
        findViewById<View>(R.id.payHintBuyNowCloseView).setOnClickListener {
            buyNowGroup.visibility = View.GONE
            LiveEventBus.get<Unit>("readPageRechargeBuyNowClose").post(Unit)
        }
        ndActionView.setOnClickListener {
            LiveEventBus.get<LocalReadPagePayHintNdAction>("readPagePayHintHandleNdAction")
                .post(LocalReadPagePayHintNdAction(info()?.ndAction, PAGE_SOURCE))
        }
        // 0 turns auto-buy on, 1 turns it off; the reader asks the server and flips previewPage.
        autoBuySwitch.setOnClickListener {
            LiveEventBus.get("readPageUpdateAutoBulkBuyStatus", Int::class.java).post(if (autoBuySwitch.isChecked) 0 else 1)
        }
        subsAdapter.setListener(object : ReadPagePayHintDSubsListAdapter.AdapterListener {
            override fun onItemClick(adapter: ReadPagePayHintDSubsListAdapter, view: View, position: Int) =
                pay(adapter.getItem(position)?.let { LocalRechargeShopActivityZoneListItem(it.svip, it.vip, it.newBonus) })

            override fun onSubItemClick(adapter: ReadPagePayHintDSubsListAdapter, view: View, position: Int) =
                pay(adapter.getItem(position)?.let { LocalRechargeShopActivityZoneListItem(it.svip, it.vip, it.newBonus) })

            override fun onCountdownFinished() = countdownFinished()
        })
        // A tap on a coin or card row pays for it; reportExposure reports the rows shown.
        zoneAdapter.listener = object : ReadPagePayHintDActivityZoneListAdapter.AdapterListener {
            override fun onItemClick(adapter: ReadPagePayHintDActivityZoneListAdapter, view: View, position: Int) =
                pay(adapter.getItem(position))

            override fun onItemLongClick(adapter: ReadPagePayHintDActivityZoneListAdapter, view: View, position: Int) = Unit

            override fun onItemExposed(adapter: ReadPagePayHintDActivityZoneListAdapter, view: View, position: Int) = Unit
        }
        bind()
    }

    /** Shows the chapter's previewPage as it is now. */
    fun bind() {
        val page = chapterInfo?.previewPage
        priceView.text = context.getString(R.string.read_page_pay_hint_price, page?.previewInfo?.price ?: chapterInfo?.chapter?.price ?: 0)
        balanceView.text = context.getString(R.string.read_page_pay_hint_balance, page?.balance ?: 0)
        watchAdButton.visibility = if (page?.previewAd?.isAdValid() == true) View.VISIBLE else View.GONE
        val info = page?.previewInfo
        questionView.visibility = if (info?.priceDesc.isNullOrBlank()) View.GONE else View.VISIBLE
        coinShopButton.visibility = if (info?.isShowCoinShop == true) View.VISIBLE else View.GONE
        rechargeCenterButton.visibility = if (info?.isShowRechargeCenter == true) View.VISIBLE else View.GONE
        ndActionView.text = info?.ndActionText
        ndActionView.visibility = if (info?.ndAction.isNullOrBlank() || info?.ndActionText.isNullOrBlank()) View.GONE else View.VISIBLE
        newbieUnlockButton.visibility = if (info?.isShowNewbieUnlock == true) View.VISIBLE else View.GONE
        couponUnlockButton.text = context.getString(R.string.read_page_pay_hint_coupon_unlock, info?.couponCount ?: 0)
        couponUnlockButton.visibility = if ((info?.couponCount ?: 0) > 0) View.VISIBLE else View.GONE
        show(bulkDiscountButton, info?.discountInfo?.text)
        show(buyAllButton, info?.buyAllTxt)
        show(buyNowView, info?.rechargeBuyNow?.text?.takeUnless { buyNowClosed || info.rechargeBuyNow.coinShopItem == null })
        buyNowGroup.visibility = buyNowView.visibility
        showWatchAdTaskPercent()
        autoBuySwitch.isChecked = page?.isAutoBulkBuy == true
        val subs = page?.subsList.orEmpty()
        subsTitleView.visibility = if (subs.isEmpty()) View.GONE else View.VISIBLE
        subsListView.visibility = subsTitleView.visibility
        subsAdapter.setItems(ArrayList(subs))
        val zone = page?.activityZoneList.orEmpty()
        zoneTitleView.visibility = if (zone.isEmpty()) View.GONE else View.VISIBLE
        zoneListView.visibility = zoneTitleView.visibility
        zoneAdapter.setItems(ArrayList(zone))
        updateTheme()
    }

    private fun show(view: TextView, text: String?) {
        view.text = text
        view.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    fun updateCostKeys(costKeys: ArrayList<String>) {
        exposedKeys.addAll(costKeys)
    }

    fun setWatchAdTaskPercent(percent: Float) {
        watchAdTaskPercent = percent
        showWatchAdTaskPercent()
    }

    /** The watch-ad button says how much of the task's cooling is left while there is some. */
    private fun showWatchAdTaskPercent() {
        val cooling = (watchAdTaskPercent * 100).roundToInt()
        watchAdButton.text = if (cooling > 0 && chapterInfo?.previewPage?.previewAd?.isWatchAdTaskType() == true)
            context.getString(R.string.read_page_pay_hint_watch_ad_cooling, cooling)
        else context.getString(R.string.read_page_pay_hint_watch_ad)
    }

    override fun updateTheme() {
        val night = ReadBookControl.getInstance().isNightMode
        contentView.setBackgroundResource(if (night) R.drawable.read_page_pay_hint_bg_night else R.drawable.read_page_pay_hint_bg)
        val text = ContextCompat.getColor(context, if (night) R.color.read_engine_pop_night_text else R.color.read_engine_pop_text)
        listOf(priceView, balanceView, autoBuyLabel, subsTitleView, zoneTitleView).forEach { it.setTextColor(text) }
        subsAdapter.notifyDataSetChanged()
        zoneAdapter.notifyDataSetChanged()
    }

    /**
     * A touch that starts off the unlock button, the switch and the cards is left to the page
     * below, so a tap there still turns the page.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && !hitsControl(this, ev.x, ev.y)) return false
        return super.dispatchTouchEvent(ev)
    }

    private fun hitsControl(group: ViewGroup, x: Float, y: Float): Boolean {
        for (i in group.childCount - 1 downTo 0) {
            val child = group.getChildAt(i)
            if (child.visibility != View.VISIBLE) continue
            val cx = x + group.scrollX - child.left
            val cy = y + group.scrollY - child.top
            if (cx < 0 || cy < 0 || cx >= child.width || cy >= child.height) continue
            if (child.isClickable || (child is ViewGroup && hitsControl(child, cx, cy))) return true
        }
        return false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        reportExposure()
        reportBuyNowExposure()
    }

    /** The buy-now offer counts as seen once per pay hint, when it is first shown. */
    private fun reportBuyNowExposure() {
        val chapter = chapterInfo ?: return
        if (buyNowExposed || buyNowGroup.visibility != View.VISIBLE) return
        buyNowExposed = true
        LiveEventBus.get<LocalChapterPreviewRechargeBuyNowExposure>("reportReadPageRechargeBuyNowExposure")
            .post(LocalChapterPreviewRechargeBuyNowExposure(chapter.bookId, chapter.chapter.id))
    }

    /**
     * Reports the offers shown and not reported before: the cards of the activity zone, and its
     * coin packs.
     */
    private fun reportExposure() {
        val zone = chapterInfo?.previewPage?.activityZoneList.orEmpty()
        val cards = zone.mapNotNull { (it.svipCardInfo ?: it.vipCardInfo)?.costKey ?: it.newBonusInfo?.costKey }
            .filter { it.isNotEmpty() && exposedKeys.add(it) }
        val coins = zone.mapNotNull { it.coinShopItem?.itemId }.filter { it.isNotEmpty() && exposedKeys.add(it) }
        if (cards.isNotEmpty()) LiveEventBus.get<ArrayList<*>>("readPagePayHintActivityZoneExposureData").post(ArrayList(cards))
        if (coins.isNotEmpty()) LiveEventBus.get<ArrayList<*>>("readPagePayHintRechargeCoinItemExpose").post(ArrayList(coins))
    }

    private fun countdownFinished() {
        chapterInfo?.let { LiveEventBus.get<Int>("readPageRechargeItemCountdownFinished").post(it.chapterIndex) }
    }

    /** Asks the reader to pay for a card or coin pack, in the way the server gives for its code. */
    private fun pay(item: LocalRechargeShopActivityZoneListItem?) {
        val (code, request, payment) = item?.toPayRequest(PAGE_SOURCE) ?: return
        LiveEventBus.get<ReadPagePayRequestItem>("readPagePayHintDoPayItem").post(
            ReadPagePayRequestItem(
                code, request, payment ?: PaymentTypeInfo(code = code, payServerCode = code, payType = 1),
                RECHARGE_TARGET_CHAPTER, chapterInfo?.chapter?.id.orEmpty(),
            )
        )
    }

    private companion object {
        const val PAGE_SOURCE = "half"
        /** After the payment the reader unlocks the chapter. */
        const val RECHARGE_TARGET_CHAPTER = 100
    }
}

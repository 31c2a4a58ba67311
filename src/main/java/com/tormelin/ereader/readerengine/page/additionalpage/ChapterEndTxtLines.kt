package com.tormelin.ereader.readerengine.page.additionalpage

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.ChapterEndTagChargeInfo
import com.tormelin.ereader.model.DailyCoinsBundleBCardInfo
import com.tormelin.ereader.model.LocalReadPageChapterEndRechargeExposure
import com.tormelin.ereader.model.LocalRechargeShopActivityZoneListItem
import com.tormelin.ereader.model.PaymentTypeInfo
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.readerengine.model.PopupTaskEntryInfo
import com.tormelin.ereader.readerengine.model.ReadPageChapterInfo
import com.tormelin.ereader.readerengine.model.ReadPagePayRequestItem

/**
 * The chapter-end lines a page may carry (offers, recommendations, ads), each with the view shown
 * in its place; a line whose view is not ready (an ad still loading) gives null.
 */
abstract class AdditionalTxtLine(protected var lineView: AdditionalTxtLineView? = null)

class ChapterEndRechargeCoinsBundleTxtLine(view: ChapterEndRechargeView) : AdditionalTxtLine(view) {
    fun bundleView() = lineView

    /** The offer's exposure was recorded: the line checks it again, so it is reported no more. */
    fun refreshExposure() {
        (lineView as? ChapterEndRechargeView)?.reportExposure()
    }
}

class ChapterEndRechargeCoinItemTxtLine(view: ChapterEndRechargeView) : AdditionalTxtLine(view) {
    fun itemView() = lineView
}

class ChapterEndRechargeSvipTxtLine(view: ChapterEndRechargeView) : AdditionalTxtLine(view) {
    fun svipView() = lineView
}

class ChapterEndBookRecommendTxtLine(view: AdditionalTxtLineView) : AdditionalTxtLine(view) {
    fun recommendView() = lineView
}

class ChapterEndTextLinkTxtLine(view: AdditionalTxtLineView) : AdditionalTxtLine(view) {
    fun textLinkView() = lineView
}

/** The "Advertisement" mark above the chapter-end ad, shown with it once it has loaded. */
class AdFlagTxtLine(internal val view: AdditionalTxtLineView) : AdditionalTxtLine() {
    fun flagView() = lineView

    internal fun show() {
        lineView = view
    }
}

/** The chapter-end banner: null until its ad has loaded. */
class AdTxtLine(internal val view: AdditionalTxtLineView) : AdditionalTxtLine() {
    fun adView() = lineView

    internal fun show() {
        lineView = view
    }
}

class RemoveAdTxtLine(view: AdditionalTxtLineView) : AdditionalTxtLine(view) {
    fun removeAdView() = lineView
}

/**
 * The book's watch-ad task entry at the end of a chapter, drawn by the page view in [rect] (the
 * page view's coordinates) with the entry's words as [entry] gives them now; a tap on it posts
 * "readPagePopupTaskEntryInfoClick".
 */
class PopupTaskEntryTxtLine(val rect: Rect, private val entry: () -> PopupTaskEntryInfo, private val pageView: View) {
    val text: String
        get() = entry().info.orEmpty()

    fun refresh() = pageView.invalidate()

    fun click() = LiveEventBus.get<Unit>("readPagePopupTaskEntryInfoClick").post(Unit)
}

/** The lines at the end of a chapter's last page, each null when the chapter's end has none. */
class ChapterEndLines(
    val coinsBundle: ChapterEndRechargeCoinsBundleTxtLine? = null,
    val coinItem: ChapterEndRechargeCoinItemTxtLine? = null,
    val svip: ChapterEndRechargeSvipTxtLine? = null,
    val bookRecommend: ChapterEndBookRecommendTxtLine? = null,
    val textLink: ChapterEndTextLinkTxtLine? = null,
    val adFlag: AdFlagTxtLine? = null,
    val ad: AdTxtLine? = null,
    val removeAd: RemoveAdTxtLine? = null,
    val popupTaskEntry: PopupTaskEntryTxtLine? = null,
)

/**
 * A chapter-end line's view: [text] in a framed box filling [rect] (the page view's coordinates),
 * in the reader's theme; a tap posts [link] on [event]. Without a link the box takes no taps, so
 * they turn the page.
 */
open class ChapterEndLineView(context: Context, rect: Rect, text: CharSequence, event: String? = null, link: String? = null) :
    AdditionalTxtLineView(context) {

    protected val textView = TextView(context).apply {
        gravity = Gravity.CENTER
        maxLines = 2
        this.text = text
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad, 0, pad, 0)
    }

    init {
        lineRect.set(rect)
        addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (event != null && !link.isNullOrBlank()) textView.setOnClickListener { LiveEventBus.get<String>(event).post(link) }
        updateTheme()
    }

    override fun updateTheme() {
        val night = ReadBookControl.getInstance().isNightMode
        textView.setBackgroundResource(if (night) R.drawable.read_page_pay_hint_bg_night else R.drawable.read_page_pay_hint_bg)
        textView.setTextColor(ContextCompat.getColor(context, if (night) R.color.read_engine_pop_night_text else R.color.read_engine_pop_text))
    }
}

/**
 * The chapter-end recharge offer (a coins bundle, a coin pack or an SVIP card): shown, it reports
 * the offer seen unless it already was; tapped, it asks the reader to pay for it; while the card's
 * countdown runs it shows the time left and, at its end, asks for the chapter's offer again. A
 * coins bundle with extra gifts shows them at its end, and a tap there opens them.
 */
class ChapterEndRechargeView(context: Context, rect: Rect, private val chapterInfo: ReadPageChapterInfo, private val charge: ChapterEndTagChargeInfo) :
    ChapterEndLineView(context, rect, offerText(charge)) {

    private val costKey = charge.svipCardInfo?.costKey ?: charge.newBonusInfo?.costKey ?: charge.coinShopItem?.itemId
    private val endsAt = charge.receivedAt + 1000 * (charge.svipCardInfo?.actLeftTime ?: charge.newBonusInfo?.actLeftTime ?: 0)
    private var countdownFinished = false

    private val tick = object : Runnable {
        override fun run() {
            val left = (endsAt - System.currentTimeMillis() + 999) / 1000
            if (left > 0) {
                textView.text = context.getString(R.string.read_page_chapter_end_countdown, offerText(charge), left / 60, left % 60)
                postDelayed(this, 1000)
            } else if (!countdownFinished) {
                countdownFinished = true
                textView.text = offerText(charge)
                LiveEventBus.get<Int>("readPageChapterEndRechargeCountdownFinished").post(chapterInfo.chapterIndex)
            }
        }
    }

    init {
        textView.setOnClickListener { pay() }
        charge.newBonusInfo?.takeIf { it.extCardRewards.isNotEmpty() }?.let { card ->
            val giftWidth = (88 * resources.displayMetrics.density).toInt()
            textView.setPadding(textView.paddingLeft, 0, textView.paddingLeft + giftWidth, 0)
            addView(TextView(context).apply {
                gravity = Gravity.CENTER
                setText(R.string.daily_coins_bundle_gift_label)
                setTextColor(ContextCompat.getColor(context, R.color.read_page_pay_hint_button_text))
                setBackgroundResource(R.drawable.read_page_pay_hint_button_bg)
                setOnClickListener { LiveEventBus.get<DailyCoinsBundleBCardInfo>("readPageShowDailyCoinsBundleGiftView").post(card) }
            }, LayoutParams(giftWidth, LayoutParams.MATCH_PARENT, Gravity.END))
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        reportExposure()
        if (endsAt > charge.receivedAt) tick.run()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    fun reportExposure() {
        if (costKey.isNullOrEmpty() || charge.costKey == costKey) return
        LiveEventBus.get<LocalReadPageChapterEndRechargeExposure>("readPageChapterEndRechargeExpose")
            .post(LocalReadPageChapterEndRechargeExposure(chapterInfo.bookId, chapterInfo.chapterIndex, costKey))
    }

    private fun pay() {
        val (code, request, payment) = LocalRechargeShopActivityZoneListItem(
            svipCardInfo = charge.svipCardInfo, newBonusInfo = charge.newBonusInfo, coinShopItem = charge.coinShopItem,
        ).toPayRequest(PAGE_SOURCE) ?: return
        LiveEventBus.get<ReadPagePayRequestItem>("readPageChapterEndRechargeDoPay").post(
            ReadPagePayRequestItem(
                code, request, payment ?: charge.paymentTypeInfo ?: PaymentTypeInfo(code = code, payServerCode = code, payType = 1),
                RECHARGE_TARGET_CHAPTER_END, chapterInfo.chapter.id.orEmpty(),
            )
        )
    }

    private companion object {
        const val PAGE_SOURCE = "endOfChapter"
        /** After the payment the reader asks for the chapter's end again. */
        const val RECHARGE_TARGET_CHAPTER_END = 105

        fun offerText(charge: ChapterEndTagChargeInfo): String {
            charge.svipCardInfo?.let { return "SVIP · ${it.title}" }
            charge.newBonusInfo?.let { return it.title }
            return charge.coinShopItem?.let { "${it.detail.orEmpty()} · ${it.title}" }.orEmpty()
        }
    }
}

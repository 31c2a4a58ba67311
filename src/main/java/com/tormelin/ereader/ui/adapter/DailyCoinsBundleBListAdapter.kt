/*
 * Binds one purchase card per DailyCoinsBundleBCardInfo in a list, filling prices, coin amounts,
 * struck-through original amounts, a corner seal and a colour theme chosen from the card type.
 * convert runs on each bind and sets every optional view both ways, because rows are recycled and
 * a value left from a previous item would otherwise stay on screen. A countdown in each row is
 * driven by attach and detach: attaching picks a fixed label, a running timer or a hidden timer,
 * and detaching stops it. When a running timer ends, or the activity has already run out on
 * attach, the single Listener given through setListener is told.
 */
package com.tormelin.ereader.ui.adapter

import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.imageloader.loadImage
import com.tormelin.ereader.core.kt.gone
import com.tormelin.ereader.core.kt.visible
import com.tormelin.ereader.model.DailyCoinsBundleBCardInfo
import com.tormelin.ereader.repository.PayBizManager
import com.tormelin.ereader.ui.widget.SimpleCountdownView
import com.tormelin.ereader.util.SpannableStrUtil

class DailyCoinsBundleBListAdapter : BaseQuickAdapter<DailyCoinsBundleBCardInfo, BaseViewHolder>(
    R.layout.daily_coins_bundle_b_list_item
) {

    /**
     * Only one listener is kept; setting a new one replaces it, and null turns off countdown
     * callbacks.
     */
    private var listener: DailyCoinsBundleBListAdapter.Listener? = null

    fun setListener(listener: DailyCoinsBundleBListAdapter.Listener?) {
        this.listener = listener
    }

    override fun convert(helper: BaseViewHolder, item: DailyCoinsBundleBCardInfo) {
        // Registers child clicks so the adapter's item-child click callback fires separately for
        // the whole card and for the gift area.
        helper.addOnClickListener(R.id.rootView)
        helper.addOnClickListener(R.id.giftContentViewGroup)

        //set 第三才 特性
        val thirdSealGroup = helper.getView<View>(R.id.specialCornerGroupView)
        val thirdSealText = helper.getView<TextView>(R.id.specialCornerDescView)
        val thirdSealIcon1 = helper.getView<ImageView>(R.id.specialCornerIcon1View)
        val thirdSealIcon2 = helper.getView<ImageView>(R.id.specialCornerIcon2View)
        val thirdSealDiscount = helper.getView<TextView>(R.id.specialCornerPercentView)

        // With a seal, its group and up to two icons are shown. Each icon slot is cleared and
        // hidden when its URL is missing or blank, so a recycled row never keeps an earlier item's
        // image.
        item.thirdSeal?.let {
            thirdSealGroup.visible()
            thirdSealText.text = it.thirdSealText

            // getOrNull keeps a list with zero or one entries from throwing; for example, a single
            // URL shows icon 1 and hides icon 2.
            val icon1Url = it.thirdSealIconList.getOrNull(0)
            if (icon1Url.isNullOrBlank()) {
                thirdSealIcon1.gone()
                thirdSealIcon1.setImageDrawable(null)
            } else {
                thirdSealIcon1.visible()
                thirdSealIcon1.loadImage(icon1Url)
            }

            val icon2Url = it.thirdSealIconList.getOrNull(1)
            if (icon2Url.isNullOrBlank()) {
                thirdSealIcon2.gone()
                thirdSealIcon2.setImageDrawable(null)
            } else {
                thirdSealIcon2.visible()
                thirdSealIcon2.loadImage(icon2Url)
            }

            // extPercent appears inside the seal when there is one, and in the separate tag view
            // further down only when there is none, so it never shows twice.
            if (item.extPercent.isNullOrBlank()) {
                thirdSealDiscount.gone()
            } else {
                thirdSealDiscount.visible()
                thirdSealDiscount.text = item.extPercent
            }
        } ?: run {
            thirdSealGroup.gone()
            thirdSealIcon1.setImageDrawable(null)
            thirdSealIcon2.setImageDrawable(null)
        }

        // 设置价格徽章
        val price = PayBizManager.formatPriceWithRatio(item.itemId, item.title, item.priceRatio, item.code)
        helper.setText(
            R.id.buyBtn,
            SpannableStrUtil.buildSpannable(price + item.pricePeriodStr, 17)
        )
        // 设置日均的价格信息
        val averagePrice = item.avgPriceForDayStr
        // setGone takes whether to show the view: false hides it and true makes it visible. The
        // text is also emptied here so a hidden view keeps no old price.
        if (averagePrice.isNullOrBlank()) {
            helper.setGone(R.id.avgPriceView, false)
            helper.setText(R.id.avgPriceView, "")
        } else {
            // PayBizManager formats the daily average, and the item then wraps that value in its
            // period wording.
            helper.setText(
                R.id.avgPriceView,
                item.getAvgPricePeriodStrFormat(
                    PayBizManager.formatAveragePrice(
                        item.itemId,
                        item.priceRatio,
                        item.avgPriceForDayStr,
                        item.avgPriceRatio,
                        item.code
                    )
                )
            )
            helper.setGone(R.id.avgPriceView, true)
        }
        helper.setText(R.id.totalView, item.totalStr + " ")
        helper.setText(
            R.id.totalEndTextView,
            mContext.getString(R.string.simple_benefits_packet_total) + " "
        )
        val totalOriginView = helper.getView<TextView>(R.id.totalOriginView)
        // These flags are set on every bind and replace any other paint flags the view had.
        totalOriginView.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        // The struck-through original total shows only when it exists and differs from the total.
        // For example, totalOrigin 1000 with total 800 shows it, while totalOrigin 0 or 800 hides
        // it.
        if (item.totalOrigin == 0 || item.totalOrigin == item.total) {
            totalOriginView.visibility = View.GONE
        } else {
            totalOriginView.visibility = View.VISIBLE
            totalOriginView.text = item.totalOriginStr + " "
        }

        if (item.atOnceGetMoneyStr.isNullOrBlank()) {
            helper.setGone(R.id.onceCoinsView, false)
        } else {
            helper.setGone(R.id.onceCoinsView, true)
            helper.setText(R.id.onceCoinsView, item.atOnceGetMoneyStr)
        }
        if (item.atOnceGetGiftStr.isNullOrBlank()) {
            helper.setGone(R.id.onceGiftCoinsGroupView, false)
        } else {
            helper.setGone(R.id.onceGiftCoinsGroupView, true)
            helper.setText(R.id.onceGiftCoinsView, item.atOnceGetGiftStr)
        }
        // The original gift amount is offered only for items with isTla set whose gift changed. In
        // every other case the struck-through view is hidden.
        val originGiftStr = if (item.isTla && item.atOnceGetGift != item.atOnceGetGiftOrigin) {
            item.atOnceGetGiftOriginStr
        } else null

        if (originGiftStr.isNullOrBlank()) {
            helper.setGone(R.id.onceGiftCoinsOriginTextView, false)
        } else {
            helper.setGone(R.id.onceGiftCoinsOriginTextView, true)
            helper.getView<TextView>(R.id.onceGiftCoinsOriginTextView).paintFlags =
                Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            helper.setText(R.id.onceGiftCoinsOriginTextView, item.atOnceGetGiftOriginStr)
        }
        // The final-month block is hidden entirely when its gift string is blank. When shown, its
        // label is canSignDays, a space and the days string; for example, 30 gives "30 " followed
        // by that string.
        if (item.finalMonthGetGiftStr.isNullOrBlank()) {
            helper.setGone(R.id.finalContentViewGroup, false)
        } else {
            helper.setGone(R.id.finalContentViewGroup, true)
            helper.setText(R.id.finalGiftCoinsTextView, item.finalMonthGetGiftStr)
            helper.setText(
                R.id.finalTextView,
                item.canSignDays.toString() + " " + helper.itemView.resources.getString(R.string.days)
            )
            // The original final gift is struck through only for isTla items whose final gift
            // differs from the original and whose original string is not blank.
            if (!item.isTla || item.finalMonthGetGift == item.finalMonthGetGiftOrigin) {
                helper.setGone(R.id.finalGiftCoinsOriginTextView, false)
            } else {
                if (item.finalMonthGetGiftOriginStr.isNullOrBlank()) {
                    helper.setGone(R.id.finalGiftCoinsOriginTextView, false)
                } else {
                    helper.setGone(R.id.finalGiftCoinsOriginTextView, true)

                    val finalGiftCoinsOriginTextView =
                        helper.getView<TextView>(R.id.finalGiftCoinsOriginTextView)
                    finalGiftCoinsOriginTextView.paintFlags =
                        Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
                    finalGiftCoinsOriginTextView.text = item.finalMonthGetGiftOriginStr
                }
            }
        }

        // The gift area, which is also a click target, shows only when the item has extra card
        // rewards.
        if (item.extCardRewards.isNullOrEmpty()) {
            helper.setGone(R.id.giftContentViewGroup, false)
        } else {
            helper.setGone(R.id.giftContentViewGroup, true)
        }

        // With a seal, the percent is already inside it, so the tag shows only when there is no
        // seal and the percent is not blank.
        val isExtPercentExpose = if (item.thirdSeal == null) {
            !item.extPercent.isNullOrBlank()
        } else false
        if (isExtPercentExpose) {
            helper.setGone(R.id.tagView, true)
            helper.setText(R.id.tagView, item.extPercent + " ")
        } else {
            helper.setGone(R.id.tagView, false)
        }

        val onceCoinsView = helper.getView<TextView>(R.id.onceCoinsView)
        val onceGiftCoinsView = helper.getView<TextView>(R.id.onceGiftCoinsView)
        val finalGiftCoinsView = helper.getView<TextView>(R.id.finalGiftCoinsTextView)
        // TextView.textSize is in sp, so isTla items get 18sp amounts and others 19sp. Each amount
        // also gets a matching has-gift or no-gift icon on its left.
        val textSize = if (item.isTla) {
            18f
        } else {
            19f
        }
        onceCoinsView.textSize = textSize
        onceGiftCoinsView.textSize = textSize
        finalGiftCoinsView.textSize = textSize
        if (item.isTla) {
            onceCoinsView.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.daily_coins_bundle_coins_icon_has_gift, 0, 0, 0
            )
            onceGiftCoinsView.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.daily_coins_bundle_free_coins_icon_has_gift, 0, 0, 0
            )
            finalGiftCoinsView.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.daily_coins_bundle_free_coins_icon_has_gift, 0, 0, 0
            )
        } else {
            onceCoinsView.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.daily_coins_bundle_coins_icon_no_gift, 0, 0, 0
            )
            onceGiftCoinsView.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.daily_coins_bundle_free_coins_icon_no_gift, 0, 0, 0
            )
            finalGiftCoinsView.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.daily_coins_bundle_free_coins_icon_no_gift, 0, 0, 0
            )
        }

        // Every branch of the when below must assign all nine of these vals exactly once, which
        // the compiler enforces, so a new card type has to supply a full set.
        val textColor: Int
        val textOriginColor: Int
        val textLabelColor: Int
        val onceColor: Int
        val originColor: Int
        val contentBg: Int
        val btnBg: Int
        val originTextBg: Int
        val contentGroupBg: Int
        // The button text stays white except for card type 4, which sets its own colour.
        var btnTextColor = Color.WHITE
        // Card types 3, 4 and 2 each have their own palette and backgrounds. Any other value falls
        // to the else palette.
        when (item.cardType) {
            3 -> {
                textColor = Color.parseColor("#ffeddb")
                textOriginColor = Color.parseColor("#99ffeddb")
                textLabelColor = Color.parseColor("#b36e3938")
                onceColor = Color.parseColor("#6e3938")
                originColor = Color.parseColor("#cc6e3938")

                contentBg = R.drawable.daily_coins_bundle_list_item_bg_3
                btnBg = R.drawable.daily_coins_bundle_list_item_btn_bg_3
                originTextBg = R.drawable.daily_coins_bundle_b_item_origin_content_bg_3
                contentGroupBg = R.drawable.daily_coins_bundle_b_item_content_bg_3
            }
            4 -> {
                textColor = Color.parseColor("#ffeed3")
                textOriginColor = Color.parseColor("#99FFEED3")
                textLabelColor = Color.parseColor("#99ffdca9")
                onceColor = Color.parseColor("#ffdca9")
                originColor = Color.parseColor("#cc978365")
                btnTextColor = Color.parseColor("#5a2848")
                contentBg = R.drawable.daily_coins_bundle_list_item_bg_4
                btnBg = R.drawable.daily_coins_bundle_list_item_btn_bg_4
                originTextBg = R.drawable.daily_coins_bundle_b_item_origin_content_bg_4
                contentGroupBg = R.drawable.daily_coins_bundle_b_item_content_bg_4
            }

            2 -> {
                textColor = Color.parseColor("#883f03")
                textOriginColor = Color.parseColor("#99883F03")
                textLabelColor = Color.parseColor("#99724138")
                onceColor = Color.parseColor("#883f03")
                originColor = Color.parseColor("#cc883f03")
                contentBg = R.drawable.daily_coins_bundle_list_item_bg_2
                btnBg = R.drawable.daily_coins_bundle_list_item_btn_bg_2
                originTextBg = R.drawable.daily_coins_bundle_b_item_origin_content_bg_2
                contentGroupBg = R.drawable.daily_coins_bundle_b_item_content_bg_2
            }
            else -> {
                textColor = Color.parseColor("#78176b")
                textOriginColor = Color.parseColor("#9A78176B")
                textLabelColor = Color.parseColor("#997d4275")
                onceColor = Color.parseColor("#7d4275")
                originColor = Color.parseColor("#cc7d4275")

                contentBg = R.drawable.daily_coins_bundle_list_item_bg_1
                btnBg = R.drawable.daily_coins_bundle_list_item_btn_bg_1
                originTextBg = R.drawable.daily_coins_bundle_b_item_origin_content_bg_1
                contentGroupBg = R.drawable.daily_coins_bundle_b_item_content_bg_1
            }
        }

        var btnBgResId = btnBg
        var buyBtnTextColor = btnTextColor
        // A purchased card overrides the themed button with grey text and an unclickable
        // background, whatever its card type.
        if (item.hasBuy) {
            // 如果购买，则换一样式
            buyBtnTextColor = Color.parseColor("#afafaf")
            btnBgResId = R.drawable.daily_coins_bundle_list_item_btn_bg_unclick
        }
        // All of these setters run on every bind, so a recycled row always takes the current
        // item's theme.
        helper.setBackgroundRes(R.id.contentRootView, contentBg)
        helper.setTextColor(R.id.totalView, textColor)
        helper.setTextColor(R.id.totalOriginView, textOriginColor)
        helper.setTextColor(R.id.totalEndTextView, textColor)
        helper.setTextColor(R.id.onceTextView, textLabelColor)
        helper.setTextColor(R.id.finalTextView, textLabelColor)
        helper.setTextColor(R.id.finalBottomTextView, textLabelColor)
        helper.setTextColor(R.id.onceCoinsView, onceColor)
        helper.setTextColor(R.id.onceGiftCoinsView, onceColor)
        helper.setTextColor(R.id.finalGiftCoinsTextView, onceColor)
        helper.setTextColor(R.id.giftContentTextView, onceColor)
        helper.setTextColor(R.id.onceGiftCoinsOriginTextView, originColor)
        helper.setTextColor(R.id.finalGiftCoinsOriginTextView, originColor)
        helper.setTextColor(R.id.buyBtn, buyBtnTextColor)
        // The average price reuses the button text colour at alpha 178 of 255, so it turns grey
        // together with the button once the card is bought.
        helper.setTextColor(R.id.avgPriceView, ColorUtils.setAlphaComponent(buyBtnTextColor, 178))

        helper.setBackgroundRes(R.id.onceContentViewGroup, contentGroupBg)
        helper.setBackgroundRes(R.id.finalContentViewGroup, contentGroupBg)
        helper.setBackgroundRes(R.id.giftContentViewGroup, contentGroupBg)
        helper.setBackgroundRes(R.id.buyBtnGroupView, btnBgResId)

        helper.setBackgroundRes(R.id.onceGiftCoinsOriginTextView, originTextBg)
        helper.setBackgroundRes(R.id.finalGiftCoinsOriginTextView, originTextBg)
    }

    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        // getItem returns null for a position outside the data, and then the countdown is left
        // untouched.
        val pos = holder.position
        val item = getItem(pos)
        if (item != null) {
            val countdownView = holder.getView<SimpleCountdownView>(R.id.countdownView)
            //可以曝光的时候
            if (item.needExpose && item.actLeftTime > 0) {
                countdownView.visible()
                countdownView.setCountdownText(item.actLeftTime)
                countdownView.stop()
                return
            }
            // Otherwise realActivityLeftTime decides: a positive value starts a live countdown
            // that notifies the listener when it ends.
            val activityLeftTime = item.realActivityLeftTime()
            if (activityLeftTime > 0) {
                countdownView.visible()
                // The countdown listener is replaced on each attach, so a reused view reports only
                // for its current binding.
                countdownView.setOnCountdownListener(object : SimpleCountdownView.OnCountdownListener {
                    override fun onCountdownEnd() {
                        this@DailyCoinsBundleBListAdapter.listener?.onCountdownFinished()
                    }
                })
                countdownView.start(activityLeftTime)
            } else {
                // The real time has run out but actLeftTime still reports time left. The timer is
                // hidden and the listener is told at once, because no running countdown will reach
                // its end.
                if (item.actLeftTime > 0) {
                    countdownView.gone()
                    countdownView.stop()
                    this@DailyCoinsBundleBListAdapter.listener?.onCountdownFinished()
                } else {
                    countdownView.gone()
                    countdownView.stop()
                }
            }
        }
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        // Stops the timer when the row leaves the screen so it does not keep ticking off-screen;
        // the next attach sets it again from the item's times.
        holder.getView<SimpleCountdownView?>(R.id.countdownView)?.stop()
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * Implemented by whoever owns the list, to react when a card's activity time has ended.
     */
    interface Listener {
        fun onCountdownFinished()
    }
}

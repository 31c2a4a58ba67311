/*
 * Shows the recharge shop's subscription cards in a RecyclerView, choosing one of two card layouts
 * or an empty placeholder from the card info each item carries. Items come in through setData,
 * while clicks and countdown expiry go out through AdapterListener. Binding happens in two steps:
 * bind fills prices, titles and corner badges and draws any countdown as static text, and
 * bindCountdown runs when the view is attached to the window and may start a live timer. Detaching
 * stops the timer and the shimmer again. onBindViewHolder clears a per-item flag after passing it
 * to bind, so the rolling price animation plays on one bind only.
 */
package com.tormelin.ereader.pay

import android.graphics.Paint
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.imageloader.loadImage
import com.tormelin.ereader.core.kt.gone
import com.tormelin.ereader.core.kt.visible
import com.tormelin.ereader.model.DailyCoinsBundleBCardInfo
import com.tormelin.ereader.model.LocalRechargeShopSubsListItem
import com.tormelin.ereader.model.SVIPCardInfo
import com.tormelin.ereader.repository.PayBizManager
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.ui.widget.SimpleCountdownView
import com.tormelin.ereader.widget.RollingTextView
import com.tormelin.ereader.widget.ShimmerView
import java.util.ArrayList

/**
 * autoReleaseCountdown is a constructor val, so it is fixed for the adapter's life and is passed
 * to each countdown view when its holder is created.
 */
class RechargeShopSubsListAdapter(
    private val autoReleaseCountdown: Boolean = true
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * SVIP and VIP card holders report taps through onItemClick, and new bonus holders report them
     * through onItemAction. onCountdownEnd takes no item, so the receiver cannot tell which card's
     * timer ended.
     */
    interface AdapterListener {
        fun onItemClick(adapter: RechargeShopSubsListAdapter, view: View, position: Int)

        fun onItemAction(adapter: RechargeShopSubsListAdapter, view: View, position: Int)

        fun onCountdownEnd()
    }

    private var listener: AdapterListener? = null

    /**
     * setData stores the caller's list reference itself, so item flags changed during binding are
     * written into the caller's objects.
     */
    private var dataList: ArrayList<LocalRechargeShopSubsListItem> = arrayListOf()

    /**
     * A null list becomes an empty one, and every change causes a full rebind through
     * notifyDataSetChanged, with no diffing.
     */
    fun setData(newData: ArrayList<LocalRechargeShopSubsListItem>?) {
        this.dataList = newData ?: arrayListOf()
        notifyDataSetChanged()
    }

    fun setListener(listener: AdapterListener?) {
        this.listener = listener
    }

    /**
     * Any exception from the list lookup, such as an out-of-range index or
     * RecyclerView.NO_POSITION (-1), becomes null, and callers treat null as nothing to bind.
     */
    fun getItem(position: Int): LocalRechargeShopSubsListItem? {
        return try {
            dataList[position]
        } catch (e: Exception) {
            null
        }
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * The order matters: an item carrying more than one card type is shown as SVIP, then VIP, then
     * new bonus. Type INVALID_TYPE covers both a missing item and an item with no card, and it maps to an
     * empty holder.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position) ?: return RecyclerView.INVALID_TYPE
        // Types 1 and 2 share one holder class and layout in onCreateViewHolder. Only the card
        // info that is bound differs.
        return if (item.svipCardInfo != null) 1
        else if (item.vipCardInfo != null) 2
        else if (item.newBonusInfo != null) 3
        else RecyclerView.INVALID_TYPE
    }

    /**
     * A holder is bound only when its class matches the card info the item carries. If an item's
     * card changed without a notify, no branch matches and the holder keeps its old content.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position) ?: return
        if (holder is SVIPCardAdapterViewHolder && item.svipCardInfo != null) {
            holder.bind(item.svipCardInfo, item.isPlayNumberAnimationTarget)
            // Clearing the flag after the first bind means that when the item scrolls back and is
            // rebound, it shows the static price instead of replaying the roll. For example, if
            // the flag is true on the first bind, the animation runs, and a later bind receives
            // false.
            if (item.isPlayNumberAnimationTarget) item.isPlayNumberAnimationTarget = false
        } else if (holder is SVIPCardAdapterViewHolder && item.vipCardInfo != null) {
            // vipCardInfo is passed to the same bind(SVIPCardInfo), so VIP cards render exactly
            // like SVIP cards.
            holder.bind(item.vipCardInfo, item.isPlayNumberAnimationTarget)
            if (item.isPlayNumberAnimationTarget) item.isPlayNumberAnimationTarget = false
        } else if (holder is NewBonusAdapterViewHolder && item.newBonusInfo != null) {
            holder.bind(item.newBonusInfo, item.isPlayNumberAnimationTarget)
            if (item.isPlayNumberAnimationTarget) item.isPlayNumberAnimationTarget = false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            1, 2 -> {
                val inflater = LayoutInflater.from(parent.context)
                val itemView = inflater.inflate(R.layout.recharge_shop_subs_svip_list_item, parent, false)
                SVIPCardAdapterViewHolder(itemView, this)
            }
            3 -> {
                val inflater = LayoutInflater.from(parent.context)
                val itemView = inflater.inflate(R.layout.recharge_shop_subs_new_bonus_list_item, parent, false)
                NewBonusAdapterViewHolder(itemView, this)
            }
            else -> { // 如果viewType不对，创建一个空的ViewHolder
                // This is the holder for INVALID_TYPE. It uses a bare View with no layout, and
                // onBindViewHolder never binds anything into it.
                EmptyViewHolder(View(parent.context))
            }
        }
    }

    /**
     * RecyclerView binds a holder before attaching it, so bindCountdown runs after bind has drawn
     * the static countdown. It then decides whether a live timer replaces that text. This also
     * restarts timers that onViewDetachedFromWindow stopped when the view scrolled away.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is SVIPCardAdapterViewHolder) {
            // svipCardInfo is tried before vipCardInfo, matching getItemViewType. A holder whose
            // position is -1 gets null from getItem, so no countdown is bound.
            getItem(holder.position)?.svipCardInfo?.let { holder.bindCountdown(it) } ?: getItem(holder.position)?.vipCardInfo?.let { holder.bindCountdown(it) }
        } else if (holder is NewBonusAdapterViewHolder) {
            getItem(holder.position)?.newBonusInfo?.let { holder.bindCountdown(it) }
        }
    }

    /**
     * Stopping the timer and the shimmer keeps off-screen holders from ticking. The shimmer is not
     * restarted on re-attach; only a new price roll starts it.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder is SVIPCardAdapterViewHolder) {
            holder.releaseResources()
        } else if (holder is NewBonusAdapterViewHolder) {
            holder.releaseResources()
        }
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * This holder draws both SVIP and VIP cards. Price fields, title, subtitle, corner mark,
     * countdown and the special seal corner all share one layout.
     */
    inner class SVIPCardAdapterViewHolder(
        itemView: View,
        private var adapter: RechargeShopSubsListAdapter
    ) : RecyclerView.ViewHolder(itemView) {
        val contentRootView: View
        val avgPriceGroupView: View
        val avgPriceValueView: TextView
        val avgPricePeriodView: TextView
        val priceView: RollingTextView
        val oriPriceView: TextView
        val periodView: TextView
        val titleView: TextView
        val subTitleView: TextView
        val countdownView: SimpleCountdownView
        val markView: TextView
        val specialCornerGroupView: View
        val specialCornerDescView: TextView
        val specialCornerIcon1View: ImageView
        val specialCornerIcon2View: ImageView
        val shimmerView: ShimmerView

        init {
            // The position is read when the tap happens, not when the holder is created, so it
            // follows recycling.
            itemView.setOnClickListener {
                adapter.listener?.onItemClick(adapter, itemView, this.position)
            }
            contentRootView = itemView.findViewById(R.id.contentRootView)
            avgPriceGroupView = itemView.findViewById(R.id.avgPriceGroupView)
            avgPriceValueView = itemView.findViewById(R.id.avgPriceValueView)
            avgPricePeriodView = itemView.findViewById(R.id.avgPricePeriodView)
            priceView = itemView.findViewById(R.id.priceView)
            oriPriceView = itemView.findViewById(R.id.oriPriceView)
            periodView = itemView.findViewById(R.id.periodView)
            titleView = itemView.findViewById(R.id.titleView)
            subTitleView = itemView.findViewById(R.id.subTitleView)
            countdownView = itemView.findViewById(R.id.countdownView)
            // The flag is applied once per holder, not per bind.
            countdownView.setAutoRelease(adapter.autoReleaseCountdown)
            markView = itemView.findViewById(R.id.markView)
            specialCornerGroupView = itemView.findViewById(R.id.specialCornerGroupView)
            specialCornerDescView = itemView.findViewById(R.id.specialCornerDescView)
            specialCornerIcon1View = itemView.findViewById(R.id.specialCornerIcon1View)
            specialCornerIcon2View = itemView.findViewById(R.id.specialCornerIcon2View)
            shimmerView = itemView.findViewById(R.id.shimmerView)
            // The strike-through paint flag persists across rebinds, so it is set only at
            // creation.
            oriPriceView.paintFlags = oriPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }

        /**
         * Backgrounds are picked by which corner views are exactly VISIBLE or GONE; INVISIBLE
         * matches no branch. With both showing, the mark gets bg_style_2 and the countdown gets
         * dark_bg_style_4. A lone mark gets bg_style_1, and a lone countdown gets dark_bg_style_1.
         * When both are gone, nothing changes.
         */
        private fun updateCornerBackground() {
            if (markView.isVisible && countdownView.isVisible) {
                markView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_2)
                countdownView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_dark_bg_style_4)
            } else if (markView.isVisible && countdownView.isGone) {
                markView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_1)
            } else if (markView.isGone && countdownView.isVisible) {
                countdownView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_dark_bg_style_1)
            }
        }

        /**
         * Called from onViewDetachedFromWindow. bindCountdown on the next attach is what brings a
         * timer back.
         */
        fun releaseResources() {
            countdownView.stop()
            shimmerView.stopShimmer()
        }

        /**
         * A card with a seal keeps the countdown hidden, as bind left it. Otherwise there are
         * three outcomes. A card with needExpose and time left shows frozen text.
         * Otherwise a positive live remaining time runs the timer and reports its end to the
         * listener. Once the live time has run out on a card that originally had time, the
         * countdown is hidden and the listener is notified on every attach.
         */
        fun bindCountdown(item: SVIPCardInfo) {
            if (item.thirdSeal != null) return
            if (item.needExpose && item.actLeftTime > 0) {
                countdownView.visibility = View.VISIBLE
                countdownView.setCountdownText(item.actLeftTime)
                countdownView.stop()
            } else {
                val liveTime = item.realActivityLeftTime()
                if (liveTime > 0) {
                    countdownView.visibility = View.VISIBLE
                    countdownView.setOnCountdownListener(object : SimpleCountdownView.OnCountdownListener {
                        override fun onCountdownEnd() {
                            listener?.onCountdownEnd()
                        }
                    })
                    countdownView.start(liveTime)
                } else {
                    if (item.actLeftTime > 0) { // 活动时间已过，通知倒计时结束
                        countdownView.visibility = View.GONE
                        countdownView.stop()
                        listener?.onCountdownEnd()
                    } else {
                        countdownView.visibility = View.GONE
                        countdownView.stop()
                    }
                }
            }
            // The countdown's visibility may differ from what bind left, so the corner backgrounds
            // are recomputed here as well.
            updateCornerBackground()
        }

        /**
         * This must run before bindCountdown. It leaves any countdown stopped with static text, so
         * that only the attach step starts a live timer.
         */
        fun bind(item: SVIPCardInfo, isPlayNumberAnimationTarget: Boolean) {

            contentRootView.isSelected = item.isDefault

            // When hidden, the average-price texts are also cleared so a recycled holder shows no
            // leftover values.
            if (!item.avgPriceForDayStr.isNullOrBlank()) {
                avgPriceGroupView.visible()
                avgPriceValueView.text = PayBizManager.formatAveragePrice(item.itemId, item.priceRatio, item.avgPriceForDayStr, item.avgPriceRatio, item.code)
                val pricePeriodStr = item.avgPricePeriodStr
                avgPricePeriodView.text = pricePeriodStr
                if (!pricePeriodStr.isNullOrBlank()) {
                    avgPricePeriodView.visible()
                } else {
                    avgPricePeriodView.gone()
                }
            } else {
                avgPriceGroupView.gone()
                avgPriceValueView.text = ""
                avgPricePeriodView.text = ""
            }

            // The price shown on SVIP and VIP cards comes from btnText. The original price comes
            // from originalTitle with its own ratio and is only computed when that title is not
            // blank.
            val showPrice = PayBizManager.formatPriceWithRatio(item.itemId, item.btnText, item.priceRatio, item.code)
            var oriPrice: String? = null
            if (!item.originalTitle.isNullOrBlank()) {
                oriPrice = PayBizManager.formatPriceWithRatio(item.itemId, item.originalTitle, item.originalPriceRatio, item.code)
            }
            if (!oriPrice.isNullOrBlank()) {
                // The roll needs both an original price to roll from and the global setting. The
                // price rolls from oriPrice to showPrice, and when the scroll ends the shimmer is
                // shown and started.
                if (isPlayNumberAnimationTarget && AppBizDataManager.isNumberAnimationEnabled()) {
                    priceView.setRollingText(oriPrice, showPrice)
                    priceView.setScrollEndCallBack(object : RollingTextView.NumberScrollListener {
                        override fun onScrollEnd() {
                            shimmerView.visible()
                            shimmerView.setShimmerImage(R.drawable.recharge_item_shimmer)
                            shimmerView.startShimmer()
                        }
                    })
                    priceView.startScroll(true)
                } else {
                    priceView.text = showPrice
                    // The scroll callback is cleared in both static paths so that a callback set
                    // for a previous item on this recycled holder cannot start a shimmer.
                    priceView.setScrollEndCallBack(null)
                }
                oriPriceView.visible()
                oriPriceView.text = oriPrice
            } else {
                priceView.text = showPrice
                priceView.setScrollEndCallBack(null)
                oriPriceView.gone()
            }

            periodView.text = item.pricePeriodStr

            if (!item.title.isNullOrBlank()) {
                titleView.visible()
                titleView.text = item.title
            } else {
                titleView.gone()
            }
            if (!item.subTitle.isNullOrBlank()) {
                subTitleView.visible()
                // localizedSubTitle is used as a format pattern with oriPrice as its argument. For
                // example, "Was %s" with "$9.99" gives "Was $9.99". A pattern that fails to format
                // falls back to the plain subTitle.
                if (!oriPrice.isNullOrBlank() && !item.localizedSubTitle.isNullOrBlank()) {
                    subTitleView.text = try {
                        String.format(item.localizedSubTitle, oriPrice)
                    } catch (e : Exception) {
                        e.printStackTrace()
                        item.subTitle
                    }
                } else {
                    subTitleView.text = item.subTitle
                }
            } else {
                subTitleView.gone()
            }

            // A seal replaces the normal corner. The mark and countdown are hidden and the timer
            // is stopped, and bindCountdown returns early for sealed cards. With both views gone,
            // updateCornerBackground would change nothing, so it is not called here.
            if (item.thirdSeal != null) {
                specialCornerGroupView.visible()
                markView.gone()
                countdownView.gone()
                countdownView.stop()
                specialCornerDescView.text = item.thirdSeal.thirdSealText
                // getOrNull lets a list with zero or one entry simply hide the missing icon
                // instead of throwing.
                val icon1 = item.thirdSeal.thirdSealIconList.getOrNull(0)
                if (!icon1.isNullOrBlank()) {
                    specialCornerIcon1View.visible()
                    specialCornerIcon1View.loadImage(icon1)
                } else {
                    specialCornerIcon1View.gone()
                    specialCornerIcon1View.setImageDrawable(null)
                }
                val icon2 = item.thirdSeal.thirdSealIconList.getOrNull(1)
                if (!icon2.isNullOrBlank()) {
                    specialCornerIcon2View.visible()
                    specialCornerIcon2View.loadImage(icon2)
                } else {
                    specialCornerIcon2View.gone()
                    specialCornerIcon2View.setImageDrawable(null)
                }
            } else {
                specialCornerGroupView.gone()
                // The seal icons are cleared even while the group is hidden, so a later sealed
                // bind does not briefly show another card's images.
                specialCornerIcon1View.setImageDrawable(null)
                specialCornerIcon2View.setImageDrawable(null)
                if (!item.cornerMarkStr.isNullOrBlank()) {
                    markView.visible()
                    markView.text = item.cornerMarkStr
                } else {
                    markView.gone()
                }

                // A positive actLeftTime is drawn as frozen text and stopped. Whether it ticks
                // live is decided later in bindCountdown.
                if (item.actLeftTime > 0) {
                    countdownView.visible()
                    countdownView.setCountdownText(item.actLeftTime)
                    countdownView.stop()
                } else {
                    countdownView.gone()
                    countdownView.stop()
                }
                updateCornerBackground()
            }
        }

    }

    /**
     * This holder draws the new bonus card. It adds coin amounts, a check-in description and a
     * percent badge, which also takes part in the corner backgrounds.
     */
    inner class NewBonusAdapterViewHolder(
        itemView: View,
        private var adapter: RechargeShopSubsListAdapter
    ) : RecyclerView.ViewHolder(itemView) {
        val contentRootView: View
        val avgPriceGroupView: View
        val avgPriceValueView : TextView
        val avgPricePeriodView: TextView
        val priceView: RollingTextView
        val oriPriceView: TextView
        val periodView: TextView
        val coinView: TextView
        val plusView: TextView
        val freeCoinView: TextView
        val descView: TextView
        val countdownView: SimpleCountdownView
        val markView: TextView
        val percentView: TextView
        val specialCornerGroupView: View
        val specialCornerDescView: TextView
        val specialCornerIcon1View: ImageView
        val specialCornerIcon2View: ImageView
        val specialCornerPercentView: TextView
        val shimmerView: ShimmerView

        init {
            itemView.setOnClickListener {
                // Taps on this card are reported as onItemAction, not onItemClick.
                adapter.listener?.onItemAction(adapter, itemView, this.position)
            }
            contentRootView = itemView.findViewById(R.id.contentRootView)
            avgPriceGroupView = itemView.findViewById(R.id.avgPriceGroupView)
            avgPriceValueView = itemView.findViewById(R.id.avgPriceValueView)
            avgPricePeriodView = itemView.findViewById(R.id.avgPricePeriodView)
            priceView = itemView.findViewById(R.id.priceView)
            oriPriceView = itemView.findViewById(R.id.oriPriceView)
            periodView = itemView.findViewById(R.id.periodView)
            coinView = itemView.findViewById(R.id.coinView)
            plusView = itemView.findViewById(R.id.plusView)
            freeCoinView = itemView.findViewById(R.id.freeCoinView)
            descView = itemView.findViewById(R.id.descView)
            countdownView = itemView.findViewById(R.id.countdownView)
            countdownView.setAutoRelease(adapter.autoReleaseCountdown)
            markView = itemView.findViewById(R.id.markView)
            percentView = itemView.findViewById(R.id.percentView)
            specialCornerGroupView = itemView.findViewById(R.id.specialCornerGroupView)
            specialCornerDescView = itemView.findViewById(R.id.specialCornerDescView)
            specialCornerIcon1View = itemView.findViewById(R.id.specialCornerIcon1View)
            specialCornerIcon2View = itemView.findViewById(R.id.specialCornerIcon2View)
            specialCornerPercentView = itemView.findViewById(R.id.specialCornerPercentView)
            shimmerView = itemView.findViewById(R.id.shimmerView)
            oriPriceView.paintFlags = oriPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }

        /**
         * Among percent, mark and countdown, in that order, the first visible view gets bg_style_2
         * when another follows. The last gets dark_bg_style_4, and a middle one gets
         * dark_bg_style_3. A view shown alone gets bg_style_1, except the countdown, which gets
         * dark_bg_style_1. For example, mark plus countdown gives mark bg_style_2 and countdown
         * dark_bg_style_4. With all three gone, nothing changes.
         */
        private fun updateCornerBackground() {
            if (percentView.isVisible && markView.isVisible && countdownView.isVisible) {
                percentView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_2)
                markView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_dark_bg_style_3)
                countdownView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_dark_bg_style_4)
            } else if (percentView.isVisible && markView.isVisible && countdownView.isGone) {
                percentView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_2)
                markView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_dark_bg_style_4)
            } else if (percentView.isVisible && markView.isGone && countdownView.isVisible) {
                percentView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_2)
                countdownView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_dark_bg_style_4)
            } else if (percentView.isGone && markView.isVisible && countdownView.isVisible) {
                markView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_2)
                countdownView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_dark_bg_style_4)
            } else if (percentView.isVisible && markView.isGone && countdownView.isGone) {
                percentView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_1)
            } else if (percentView.isGone && markView.isVisible && countdownView.isGone) {
                markView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_1)
            } else if (percentView.isGone && markView.isGone && countdownView.isVisible) {
                countdownView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_dark_bg_style_1)
            }
        }

        fun releaseResources() {
            countdownView.stop()
            shimmerView.stopShimmer()
        }

        /**
         * Same four outcomes as the SVIP version: return on seal, frozen text when needExpose has
         * time left, a live timer while realActivityLeftTime is positive, else hide, notifying
         * only if actLeftTime was positive. The listener is reached through adapter, which
         * onCreateViewHolder sets to this same adapter.
         */
        fun bindCountdown(item: DailyCoinsBundleBCardInfo) {
            if (item.thirdSeal != null) return
            if (item.needExpose && item.actLeftTime > 0) {
                countdownView.visibility = View.VISIBLE
                countdownView.setCountdownText(item.actLeftTime)
                countdownView.stop()
            } else {
                val liveTime = item.realActivityLeftTime()
                if (liveTime > 0) {
                    countdownView.visibility = View.VISIBLE
                    countdownView.setOnCountdownListener(object : SimpleCountdownView.OnCountdownListener {
                        override fun onCountdownEnd() {
                            adapter.listener?.onCountdownEnd()
                        }
                    })
                    countdownView.start(liveTime)
                } else {
                    if (item.actLeftTime > 0) { // 活动时间已过，通知倒计时结束
                        countdownView.visibility = View.GONE
                        countdownView.stop()
                        adapter.listener?.onCountdownEnd()
                    } else {
                        countdownView.visibility = View.GONE
                        countdownView.stop()
                    }
                }
            }
            updateCornerBackground()
        }

        fun bind(item: DailyCoinsBundleBCardInfo, isPlayNumberAnimationTarget: Boolean) {
            contentRootView.isSelected = item.isDefault
            if (!item.avgPriceForDayStr.isNullOrBlank()) {
                avgPriceGroupView.visible()
                avgPriceValueView.text = PayBizManager.formatAveragePrice(item.itemId, item.priceRatio, item.avgPriceForDayStr, item.avgPriceRatio, item.code)
                val pricePeriodStr = item.avgPricePeriodStr
                avgPricePeriodView.text = pricePeriodStr
                if (!pricePeriodStr.isNullOrBlank()) {
                    avgPricePeriodView.visible()
                } else {
                    avgPricePeriodView.gone()
                }
            } else {
                avgPriceGroupView.gone()
                avgPriceValueView.text = ""
                avgPricePeriodView.text = ""
            }

            // Unlike the SVIP card, the shown price here comes from title.
            val showPrice = PayBizManager.formatPriceWithRatio(item.itemId, item.title, item.priceRatio, item.code)
            var oriPrice: String? = null
            if (!item.originalTitle.isNullOrBlank()) {
                oriPrice = PayBizManager.formatPriceWithRatio(item.itemId, item.originalTitle, item.originalPriceRatio, item.code)
            }
            if (!oriPrice.isNullOrBlank()) {
                if (isPlayNumberAnimationTarget && AppBizDataManager.isNumberAnimationEnabled()) {
                    priceView.setRollingText(oriPrice, showPrice)
                    priceView.setScrollEndCallBack(object : RollingTextView.NumberScrollListener {
                        override fun onScrollEnd() {
                            shimmerView.setShimmerImage(R.drawable.recharge_item_shimmer)
                            shimmerView.startShimmer()
                        }
                    })
                    priceView.startScroll(true)
                } else {
                    priceView.text = showPrice
                    priceView.setScrollEndCallBack(null)
                }
                oriPriceView.visible()
                oriPriceView.text = oriPrice
            } else {
                priceView.text = showPrice
                priceView.setScrollEndCallBack(null)
                oriPriceView.gone()
            }
            periodView.text = item.pricePeriodStr
            coinView.text = item.atOnceGetMoneyStr
            // The plus sign and free-coin amount are shown and hidden together.
            val atOnceGetGiftStr = item.atOnceGetGiftStr
            if (!atOnceGetGiftStr.isNullOrBlank()) {
                plusView.visible()
                freeCoinView.visible()
                freeCoinView.text = item.atOnceGetGiftStr
            } else {
                plusView.gone()
                freeCoinView.gone()
            }
            val finalMonthGetGiftStr = item.finalMonthGetGiftStr
            if (!finalMonthGetGiftStr.isNullOrBlank()) {
                descView.visible()
                // canSignDays fills the resource's format arguments, while the literal "{0}" left
                // in the text marks where the gift amount and coin icon go. Without "{0}", the
                // formatted text is shown as it is.
                val descStr = itemView.context.resources.getString(R.string.check_in_get_coin_rule, item.canSignDays)
                val descIndex = descStr.indexOf("{0}")
                if (descIndex != -1) {
                    try {
                        // Trace with descStr "A{0}B" (index 1) and gift "50". The replace gives
                        // "A50B", and inserting two spaces gives "A  50B". The span covers index
                        // 2, the second space, which is drawn as the icon. Inserting a space at
                        // index 3 gives "A", space, icon, space, "50B". The exclusive span does
                        // not grow to cover that last space.
                        val descBuilder = SpannableStringBuilder(descStr.replace("{0}", finalMonthGetGiftStr))
                        val freeCoinDrawable = itemView.context.resources.getDrawable(R.drawable.recharge_shop_icon_free_coin_small)
                        // ImageSpan draws the drawable within its bounds, so without setBounds the
                        // icon would have no size.
                        freeCoinDrawable.setBounds(0, 0, freeCoinDrawable.intrinsicWidth, freeCoinDrawable.intrinsicHeight)
                        val freeCoinIcon = ImageSpan(freeCoinDrawable, ImageSpan.ALIGN_CENTER)
                        descBuilder.insert(descIndex, "  ")
                        descBuilder.setSpan(freeCoinIcon, descIndex + 1, descIndex + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        descBuilder.insert(descIndex + 2, " ")
                        descView.text = descBuilder
                    } catch (e: Exception) {
                        descView.text = descStr
                    }
                } else {
                    descView.text = descStr
                }
            } else {
                descView.gone()
            }

            // With a seal, the percent badge moves into the seal corner as
            // specialCornerPercentView. The regular percent, mark and countdown are all hidden.
            if (item.thirdSeal != null) {
                specialCornerGroupView.visible()
                percentView.gone()
                markView.gone()
                countdownView.gone()
                countdownView.stop()
                specialCornerDescView.text = item.thirdSeal.thirdSealText
                val icon1 = item.thirdSeal.thirdSealIconList.getOrNull(0)
                if (!icon1.isNullOrBlank()) {
                    specialCornerIcon1View.visible()
                    specialCornerIcon1View.loadImage(icon1)
                } else {
                    specialCornerIcon1View.gone()
                    specialCornerIcon1View.setImageDrawable(null)
                }
                val icon2 = item.thirdSeal.thirdSealIconList.getOrNull(1)
                if (!icon2.isNullOrBlank()) {
                    specialCornerIcon2View.visible()
                    specialCornerIcon2View.loadImage(icon2)
                } else {
                    specialCornerIcon2View.gone()
                    specialCornerIcon2View.setImageDrawable(null)
                }

                if (!item.extPercent.isNullOrBlank()) {
                    specialCornerPercentView.visible()
                    specialCornerPercentView.text = item.extPercent
                } else {
                    specialCornerPercentView.gone()
                }
            } else {
                specialCornerGroupView.gone()
                specialCornerIcon1View.setImageDrawable(null)
                specialCornerIcon2View.setImageDrawable(null)
                // Without a seal, the percent is shown in percentView, which
                // updateCornerBackground treats as the first corner badge.
                if (!item.extPercent.isNullOrBlank()) {
                    percentView.visible()
                    percentView.text = item.extPercent
                } else {
                    percentView.gone()
                }
                if (!item.cornerMarkStr.isNullOrBlank()) {
                    markView.visible()
                    markView.text = item.cornerMarkStr
                } else {
                    markView.gone()
                }
                if (item.actLeftTime > 0) {
                    countdownView.visible()
                    countdownView.setCountdownText(item.actLeftTime)
                    countdownView.stop()
                } else {
                    countdownView.gone()
                    countdownView.stop()
                }
                updateCornerBackground()
            }
        }
    }

    /**
     * Has no views or binding; it only fills positions whose type is INVALID_TYPE.
     */
    inner class EmptyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
}

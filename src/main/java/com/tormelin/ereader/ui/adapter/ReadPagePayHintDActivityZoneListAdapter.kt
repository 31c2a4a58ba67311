/*
 * Shows the offer rows of a pay-hint activity zone in a RecyclerView, choosing one of three row
 * layouts by which offer field each list item carries: a premium or ordinary VIP card, a new-user
 * coin bundle, or a plain coin pack. getItemViewType maps an item to a type code,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the item's data to
 * that holder's bind method. A one-shot price animation is shared through the adapter:
 * startPlayNumberAnimation arms a flag and rebinds the first flagged item, and that bind rolls the
 * price from the original to the current value, then clears both flags. Taps on any row go to the
 * listener with the row's position, and the card shimmer is stopped when a row leaves the window.
 */
package com.tormelin.ereader.ui.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.imageloader.loadImage
import com.tormelin.ereader.core.kt.gone
import com.tormelin.ereader.core.kt.visible
import com.tormelin.ereader.model.CoinShopItem
import com.tormelin.ereader.model.DailyCoinsBundleBCardInfo
import com.tormelin.ereader.model.LocalRechargeShopActivityZoneListItem
import com.tormelin.ereader.model.SVIPCardInfo
import com.tormelin.ereader.repository.PayBizManager
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.widget.LinearColorTextView
import com.tormelin.ereader.widget.RollingTextView
import com.tormelin.ereader.widget.ShimmerView

/**
 * 挽留项-活动专区项
 */
class ReadPagePayHintDActivityZoneListAdapter :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the list passed to setItems itself rather than a copy, so later changes the caller
     * makes to that list reach RecyclerView only after another notify call.
     */
    private var items = ArrayList<LocalRechargeShopActivityZoneListItem>()
    /**
     * Shared by every holder; passed together with shadowColor to setTextColors on the gradient
     * title and coin texts.
     */
    private val highlightColor = Color.parseColor("#a24d00")
    private val shadowColor = Color.parseColor("#602e00")
    /**
     * Receives row clicks from every holder; each click handler checks it for null, so rows stay
     * tappable but do nothing when it is unset.
     */
    var listener: AdapterListener? = null
    /**
     * Armed by startPlayNumberAnimation and disarmed by the first bind that actually plays the
     * animation, so at most one card rolls its price per arming.
     */
    var playNumberAnimation = false

    /**
     * A null list is treated as empty, and the whole list is rebound because old and new contents
     * are not compared.
     */
    fun setItems(newData: ArrayList<LocalRechargeShopActivityZoneListItem>?) {
        items = newData ?: arrayListOf()

        notifyDataSetChanged()
    }

    /**
     * Arms the animation and rebinds only the first item marked isPlayNumberAnimationTarget; if no
     * item is marked, nothing is rebound and the flag stays armed until a marked item is bound
     * later, for example after setItems.
     */
    fun startPlayNumberAnimation() {
        playNumberAnimation = true
        items.forEachIndexed { index, item ->
            if (item.isPlayNumberAnimationTarget) {
                notifyItemChanged(index)
                // Because forEachIndexed is inline, this return leaves startPlayNumberAnimation
                // itself, so later marked items are neither notified nor animated.
                return
            }
        }
    }

    /**
     * Any bad index, negative or past the end, yields null instead of throwing, so callers such as
     * a click listener holding a stale position can check for null.
     */
    fun getItem(position: Int): LocalRechargeShopActivityZoneListItem? {
        return try {
            items[position]
        } catch (_: Exception) {
            null
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Type codes: 1 premium VIP, 2 ordinary VIP, 3 new-user bundle, 4 coin pack, -1 for none or a
     * missing item. The checks run in this order, so an item carrying both svipCardInfo and
     * coinShopItem is shown as type 1.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position) ?: return -1
        return when {
            item.svipCardInfo != null -> 1
            item.vipCardInfo != null -> 2
            item.newBonusInfo != null -> 3
            item.coinShopItem != null -> 4
            else -> -1
        }
    }

    /**
     * Each animated branch reads the item flag and the adapter flag together and clears both after
     * handing the result to bind.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val item = getItem(position) ?: return

        // Every branch checks both the holder class and the item field, so the blank holder made
        // for type -1 matches nothing and is left empty by the else branch.
        when {
            holder is SVIPCardAdapterViewHolder && item.svipCardInfo != null -> {
                // The animation plays only when this item is the marked target and
                // startPlayNumberAnimation has armed the adapter; a plain scroll rebind passes
                // false.
                val enableAnimation = item.isPlayNumberAnimationTarget && playNumberAnimation
                holder.bind(item.svipCardInfo, enableAnimation)

                // Clearing both flags here means a later rebind of this row, after scrolling or
                // notifyDataSetChanged, shows the final price without rolling again.
                if (enableAnimation) {
                    item.isPlayNumberAnimationTarget = false
                    playNumberAnimation = false
                }
            }

            // Ordinary VIP data goes through the same bind as premium VIP, so it must be an
            // SVIPCardInfo and uses the same layout and animation rules.
            holder is SVIPCardAdapterViewHolder && item.vipCardInfo != null -> {
                val enableAnimation = item.isPlayNumberAnimationTarget && playNumberAnimation
                holder.bind(item.vipCardInfo, enableAnimation)

                if (enableAnimation) {
                    item.isPlayNumberAnimationTarget = false
                    playNumberAnimation = false
                }
            }

            holder is NewBonusAdapterViewHolder && item.newBonusInfo != null -> {
                val enableAnimation = item.isPlayNumberAnimationTarget && playNumberAnimation
                holder.bind(item.newBonusInfo, enableAnimation)

                if (enableAnimation) {
                    item.isPlayNumberAnimationTarget = false
                    playNumberAnimation = false
                }
            }

            // Coin packs never animate, so binding one leaves both animation flags as they were.
            holder is CoinAdapterViewHolder && item.coinShopItem != null -> {
                holder.bind(item.coinShopItem)
            }

            else -> {}
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Codes 1 and 2 share one layout and holder. Every layout is inflated with
            // attachToRoot false, since RecyclerView attaches the row itself.
            1, 2 -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.read_page_pay_hint_d_activity_zone_svip_item, parent, false)

                SVIPCardAdapterViewHolder(
                    itemView = itemView, adapter = this
                )
            }

            3 -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.read_page_pay_hint_d_activity_zone_new_bonus_item, parent, false)

                NewBonusAdapterViewHolder(
                    itemView = itemView, adapter = this
                )
            }

            4 -> {
                val itemView = LayoutInflater.from(parent.context).inflate(
                    R.layout.read_page_pay_hint_d_activity_zone_coin_item, parent, false
                )

                CoinAdapterViewHolder(
                    itemView = itemView, adapter = this
                )
            }

            else -> {
                // Code -1 and any other unknown code get an empty View, so an item with none of
                // the four offer fields still has a holder and shows as a blank row.
                val itemView = View(parent.context)
                EmptyViewHolder(itemView)
            }
        }
    }

    /**
     * Adds nothing to the default; shimmer is started only from a price-roll end callback, never
     * on attach.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
    }

    /**
     * Only the two card holders own a shimmer, which is stopped before the base call whenever
     * their row leaves the window; coin rows need no cleanup.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder is SVIPCardAdapterViewHolder) {
            holder.stopShimmer()
        } else if (holder is NewBonusAdapterViewHolder) {
            holder.stopShimmer()
        }

        super.onViewDetachedFromWindow(holder)
    }

    // 空项
    inner class EmptyViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
    }

    // 金币item
    inner class CoinAdapterViewHolder(
        itemView: View, val adapter: ReadPagePayHintDActivityZoneListAdapter
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * All child views are looked up once when the holder is created and reused for every item
         * bound to it.
         */
        private val contentRootView = itemView.findViewById<View>(R.id.contentRootView)
        private val coinIconView = itemView.findViewById<ImageView>(R.id.coinIconView)
        private val coinView = itemView.findViewById<TextView>(R.id.coinView)
        private val plusView = itemView.findViewById<TextView>(R.id.plusView)
        private val freeCoinIconView = itemView.findViewById<ImageView>(R.id.freeCoinIconView)
        private val freeCoinView = itemView.findViewById<TextView>(R.id.freeCoinView)
        private val priceView = itemView.findViewById<TextView>(R.id.priceView)
        private val markView = itemView.findViewById<TextView>(R.id.markView)
        private val percentView = itemView.findViewById<TextView>(R.id.percentView)

        /**
         * The click reports the holder's position when the tap happens, not when it was bound; the
         * listener can resolve it with getItem, which returns null if the position is stale.
         */
        init {
            itemView.setOnClickListener {
                adapter.listener?.onItemClick(
                    adapter = adapter, view = itemView, position = position
                )
            }
        }

        /**
         * Picks corner backgrounds from which badges are visible: both shown gives percent style 2
         * and mark dark style 4; only one shown gives that one style 1; neither shown changes
         * nothing. It must run after both visibilities are set.
         */
        private fun updateBackground() {
            if (percentView.visibility == View.VISIBLE && markView.visibility == View.VISIBLE) {
                percentView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_2)
                markView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_dark_bg_style_4)
            } else if (percentView.visibility == View.VISIBLE && markView.visibility == View.GONE) {
                percentView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_1)
            } else if (percentView.visibility == View.GONE && markView.visibility == View.VISIBLE) {
                markView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_1)
            }
        }

        /**
         * The whole bind runs inside try/catch; an exception only prints a stack trace and leaves
         * the row partly updated with whatever was set before the failure.
         */
        @SuppressLint("RestrictedApi")
        fun bind(item: CoinShopItem) {
            try {
                // The default offer is marked through the root view's selected state.
                contentRootView.isSelected = item.isDefault
                coinView.text = item.detail

                // 额外赠送 + {gettingGiftCoin}
                if (!item.extStr.isNullOrBlank()) {
                    // The plus sign, the free-coin icon and its count are shown or hidden
                    // together, driven only by whether extStr has visible text.
                    plusView.visible()

                    freeCoinIconView.visible()
                    freeCoinView.visible()
                    freeCoinView.text = item.extStr
                } else {
                    plusView.gone()

                    freeCoinIconView.gone()
                    freeCoinView.gone()
                }

                // 本地化定价文言
                priceView.text = PayBizManager.getLocalPriceTitle(
                    itemId = item.itemId,
                    priceStr = item.title,
                    payServerCode = item.code
                )

                // 赠送比例（2倍，20%）
                if (!item.percentage.isNullOrBlank()) {
                    percentView.visible()
                    percentView.text = item.percentage
                } else {
                    percentView.gone()
                }

                // 角标
                if (!item.cornerMarkStr.isNullOrBlank()) {
                    markView.visible()
                    markView.text = item.cornerMarkStr
                } else {
                    markView.gone()
                }

                // Runs last because it reads the percent and mark visibilities set just above.
                updateBackground()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // 高级VIP
    inner class SVIPCardAdapterViewHolder(
        itemView: View, val adapter: ReadPagePayHintDActivityZoneListAdapter
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * These views are public, unlike the other holders', but are used only inside this holder.
         */
        val contentRootView = itemView.findViewById<View>(R.id.contentRootView)
        val avgPriceGroupView = itemView.findViewById<View>(R.id.avgPriceGroupView)
        val avgPriceValueView = itemView.findViewById<TextView>(R.id.avgPriceValueView)
        val avgPricePeriodView = itemView.findViewById<TextView>(R.id.avgPricePeriodView)
        val priceView = itemView.findViewById<RollingTextView>(R.id.priceView)
        val oriPriceView = itemView.findViewById<TextView>(R.id.oriPriceView)
        val periodView = itemView.findViewById<TextView>(R.id.periodView)
        val titleView = itemView.findViewById<LinearColorTextView>(R.id.titleView)
        val subTitleView = itemView.findViewById<TextView>(R.id.subTitleView)
        val markView = itemView.findViewById<TextView>(R.id.markView)
        val specialCornerGroupView = itemView.findViewById<View>(R.id.specialCornerGroupView)
        val specialCornerDescView = itemView.findViewById<TextView>(R.id.specialCornerDescView)
        val specialCornerIcon1View = itemView.findViewById<ImageView>(R.id.specialCornerIcon1View)
        val specialCornerIcon2View = itemView.findViewById<ImageView>(R.id.specialCornerIcon2View)

        /**
         * Started by the price-roll end callback and stopped by the adapter when the row is
         * detached.
         */
        val shimmerView = itemView.findViewById<ShimmerView>(R.id.shimmerView)

        /**
         * Called through post so the roll begins after the current bind has returned.
         */
        private fun startNumberScroll() {
            priceView.startScroll(true)
        }

        init {
            // Gradient colors and the strike-through are set once per holder; OR-ing the flag
            // keeps any paint flags the layout already set.
            titleView.setTextColors(highlightColor, shadowColor)
            // 原价和划线
            oriPriceView.paintFlags = oriPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

            // Reports the holder's position at tap time to the listener, as the coin row does.
            itemView.setOnClickListener {
                adapter.listener?.onItemClick(
                    adapter = adapter, view = itemView, position = position
                )
            }
        }

        fun stopShimmer() {
            shimmerView.stopShimmer()
        }

        /**
         * isPlayNumberAnimationTarget here is the combined result from onBindViewHolder, not the
         * item field itself.
         */
        fun bind(item: SVIPCardInfo, isPlayNumberAnimationTarget: Boolean) {
            contentRootView.isSelected = item.isDefault

            // The average-price block appears only when avgPriceForDayStr has text; the period
            // line inside it is hidden separately when avgPricePeriodStr is blank.
            if (!item.avgPriceForDayStr.isNullOrBlank()) {
                avgPriceGroupView.visible()
                avgPriceValueView.text = PayBizManager.formatAveragePrice(
                    itemId = item.itemId,
                    ratio = item.priceRatio,
                    avgPriceStr = item.avgPriceForDayStr,
                    avgPriceRatio = item.avgPriceRatio,
                    payServerCode = item.code
                )

                avgPricePeriodView.text = item.avgPricePeriodStr

                if (item.avgPricePeriodStr.isNullOrBlank()) {
                    avgPricePeriodView.gone()
                } else {
                    avgPricePeriodView.visible()
                }
            } else {
                // Texts are cleared as well as hidden so a recycled holder keeps no values from
                // its previous item.
                avgPriceGroupView.gone()
                avgPriceValueView.text = ""
                avgPricePeriodView.text = ""
            }

            // The premium card's current price comes from btnText, while the new-user card uses
            // title for the same role.
            val priceTitle = PayBizManager.formatPriceWithRatio(
                itemId = item.itemId, priceStr = item.btnText,
                ratio = item.priceRatio, payServerCode = item.code
            )
            // 原价有可能是空的
            var oriPriceTitle = ""
            // The original price stays empty unless originalTitle has text; that empty value then
            // decides both the animation path and the subtitle wording below.
            if (!item.originalTitle.isNullOrBlank()) {
                oriPriceTitle = PayBizManager.formatPriceWithRatio(
                    itemId = item.itemId, priceStr = item.originalTitle,
                    ratio = item.originalPriceRatio, payServerCode = item.code
                )
            }

            // Three outcomes: an original price exists and the animation is requested and globally
            // enabled, so the price rolls from original to current; an original exists otherwise,
            // so the current price is static and the original is shown struck through; no
            // original, so only the current price shows.
            if (!oriPriceTitle.isNullOrBlank()) {
                // Even when the adapter requested the roll, the global switch can veto it; the
                // flags were already cleared in onBindViewHolder, so no retry happens.
                if (isPlayNumberAnimationTarget && AppBizDataManager.isNumberAnimationEnabled()) {
                    priceView.setRollingText(
                        startString = oriPriceTitle, endString = priceTitle
                    )

                    // After the roll finishes, the shimmer view is made visible and starts
                    // sweeping the card.
                    priceView.setScrollEndCallBack(object :
                        RollingTextView.NumberScrollListener {
                        override fun onScrollEnd() {
                            // 开始显示shimmer
                            shimmerView.visible()
                            shimmerView.setShimmerImage(R.drawable.recharge_item_shimmer)
                            shimmerView.startShimmer()
                        }
                    })

                    // Posting puts the scroll start on the view's message queue instead of
                    // starting it inside bind.
                    priceView.post {
                        startNumberScroll()
                    }
                } else {
                    priceView.text = priceTitle
                    // Clearing the callback keeps one set by an earlier animated bind of this
                    // recycled holder from starting a shimmer on the new item.
                    priceView.setScrollEndCallBack(null)
                }

                oriPriceView.visible()
                oriPriceView.text = oriPriceTitle
            } else {
                priceView.text = priceTitle
                priceView.setScrollEndCallBack(null)

                oriPriceView.gone()
            }
            // The period text is set even when blank; the view is never hidden here.
            periodView.text = item.pricePeriodStr

            // 标题
            if (!item.title.isNullOrBlank()) {
                titleView.visible()
                titleView.text = item.title
            } else {
                titleView.gone()
            }
            // 副标题，有原价时用本地化格式填入原价
            if (!item.subTitle.isNullOrBlank()) {
                subTitleView.visible()

                // With an original price, localizedSubTitle is used as a format string taking that
                // price as its single argument, for example "Was %s" with "$9.99" gives "Was
                // $9.99"; a bad pattern falls back to subTitle.
                if (!oriPriceTitle.isNullOrBlank()) {
                    if (!item.localizedSubTitle.isNullOrBlank()) {
                        val msg = try {
                            String.format(item.localizedSubTitle, oriPriceTitle)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            item.subTitle
                        }

                        subTitleView.text = msg

                    } else {
                        subTitleView.text = item.subTitle
                    }
                } else {
                    subTitleView.text = item.subTitle
                }
            } else {
                subTitleView.gone()
            }
            // 特殊角标
            if (item.thirdSeal != null) {
                // A third-party seal replaces the plain corner mark. Its icons come from the first
                // two list entries; a missing or blank entry hides that icon and clears its
                // drawable so a recycled image does not linger.
                specialCornerGroupView.visible()
                markView.gone()

                specialCornerDescView.text = item.thirdSeal.thirdSealText

                val iconUrl1 = item.thirdSeal.thirdSealIconList.getOrNull(0)
                if (!iconUrl1.isNullOrBlank()) {
                    specialCornerIcon1View.visible()
                    specialCornerIcon1View.loadImage(iconUrl1)
                } else {
                    specialCornerIcon1View.gone()
                    specialCornerIcon1View.setImageDrawable(null)
                }

                val iconUrl2 = item.thirdSeal.thirdSealIconList.getOrNull(1)
                if (!iconUrl2.isNullOrBlank()) {
                    specialCornerIcon2View.visible()
                    specialCornerIcon2View.loadImage(iconUrl2)
                } else {
                    specialCornerIcon2View.gone()
                    specialCornerIcon2View.setImageDrawable(null)
                }
            } else {
                // Without a seal both icon drawables are cleared, and the corner mark shows only
                // when cornerMarkStr has text.
                specialCornerGroupView.gone()
                specialCornerIcon1View.setImageDrawable(null)
                specialCornerIcon2View.setImageDrawable(null)

                if (!item.cornerMarkStr.isNullOrBlank()) {
                    markView.visible()
                    markView.text = item.cornerMarkStr
                } else {
                    markView.gone()
                }
            }
        }
    }

    // 新人奖励礼
    inner class NewBonusAdapterViewHolder(
        itemView: View, val adapter: ReadPagePayHintDActivityZoneListAdapter
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * Same lookup-once pattern as the other holders, adding the coin, gift-description and
         * seal-percent views this card needs.
         */
        private val contentRootView = itemView.findViewById<View>(R.id.contentRootView)
        private val avgPriceGroupView = itemView.findViewById<View>(R.id.avgPriceGroupView)
        private val avgPriceValueView = itemView.findViewById<TextView>(R.id.avgPriceValueView)
        private val avgPricePeriodView = itemView.findViewById<TextView>(R.id.avgPricePeriodView)
        private val priceView = itemView.findViewById<RollingTextView>(R.id.priceView)
        private val oriPriceView = itemView.findViewById<TextView>(R.id.oriPriceView)
        private val periodView = itemView.findViewById<TextView>(R.id.periodView)
        private val coinIconView = itemView.findViewById<ImageView>(R.id.coinIconView)
        private val coinView = itemView.findViewById<LinearColorTextView>(R.id.coinView)
        private val plusView = itemView.findViewById<TextView>(R.id.plusView)
        private val freeCoinIconView = itemView.findViewById<ImageView>(R.id.freeCoinIconView)
        private val freeCoinView = itemView.findViewById<LinearColorTextView>(R.id.freeCoinView)
        private val descView = itemView.findViewById<TextView>(R.id.descView)
        private val markView = itemView.findViewById<TextView>(R.id.markView)
        private val percentView = itemView.findViewById<TextView>(R.id.percentView)
        private val specialCornerGroupView = itemView.findViewById<View>(R.id.specialCornerGroupView)
        private val specialCornerDescView = itemView.findViewById<TextView>(R.id.specialCornerDescView)
        private val specialCornerIcon1View = itemView.findViewById<ImageView>(R.id.specialCornerIcon1View)
        private val specialCornerIcon2View = itemView.findViewById<ImageView>(R.id.specialCornerIcon2View)
        private val specialCornerPercentView = itemView.findViewById<TextView>(R.id.specialCornerPercentView)
        private val specialCornerUpView = itemView.findViewById<ImageView>(R.id.specialCornerUpView)
        /**
         * Left public so the adapter and the roll callback can reach it; stopped by the adapter
         * when the row is detached.
         */
        val shimmerView = itemView.findViewById<ShimmerView>(R.id.shimmerView)

        init {
            // Reports the holder's position at tap time to the listener.
            itemView.setOnClickListener {
                adapter.listener?.onItemClick(
                    adapter = adapter, view = itemView, position = position
                )
            }

            // Both coin amounts share the adapter's gradient color pair.
            coinView.setTextColors(highlightColor, shadowColor)
            // 赠送的金币
            freeCoinView.setTextColors(highlightColor, shadowColor)
            // 原价和划线
            oriPriceView.paintFlags = oriPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }

        /**
         * Same badge rules as the coin row's updateBackground; it must run after the percent and
         * mark visibilities are set.
         */
        private fun updateBackground() {
            if (percentView.visibility == View.VISIBLE && markView.visibility == View.VISIBLE) {
                percentView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_2)
                markView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_dark_bg_style_4)
            } else if (percentView.visibility == View.VISIBLE && markView.visibility == View.GONE) {
                percentView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_1)
            } else if (percentView.visibility == View.GONE && markView.visibility == View.VISIBLE) {
                markView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_1)
            }
        }

        private fun startNumberScroll() {
            priceView.startScroll(true)
        }

        fun stopShimmer() {
            shimmerView.stopShimmer()
        }

        /**
         * Unlike the coin row, this bind has no outer try/catch; only the description span
         * building is guarded.
         */
        fun bind(item: DailyCoinsBundleBCardInfo, isPlayNumberAnimationTarget: Boolean) {
            contentRootView.isSelected = item.isDefault

            if (!item.avgPriceForDayStr.isNullOrBlank()) {
                avgPriceGroupView.visible()
                avgPriceValueView.text = PayBizManager.formatAveragePrice(
                    itemId = item.itemId,
                    ratio = item.priceRatio,
                    avgPriceStr = item.avgPriceForDayStr,
                    avgPriceRatio = item.avgPriceRatio,
                    payServerCode = item.code
                )

                avgPricePeriodView.text = item.avgPricePeriodStr

                if (item.avgPricePeriodStr.isNullOrBlank()) {
                    avgPricePeriodView.gone()
                } else {
                    avgPricePeriodView.visible()
                }
            } else {
                avgPriceGroupView.gone()
                avgPriceValueView.text = ""
                avgPricePeriodView.text = ""
            }

            // The current price comes from title here, while the premium card uses btnText.
            val priceTitle = PayBizManager.formatPriceWithRatio(
                itemId = item.itemId, priceStr = item.title,
                ratio = item.priceRatio, payServerCode = item.code
            )

            // 原价有可能是空的
            var oriPriceTitle = ""
            // An empty original price sends the card down the static-price path below and hides
            // the struck-through view.
            if (!item.originalTitle.isNullOrBlank()) {
                oriPriceTitle = PayBizManager.formatPriceWithRatio(
                    itemId = item.itemId, priceStr = item.originalTitle,
                    ratio = item.originalPriceRatio, payServerCode = item.code
                )
            }

            if (!oriPriceTitle.isNullOrBlank()) {
                // Same three-way price logic as the premium card: roll, static with struck
                // original, or static alone.
                if (isPlayNumberAnimationTarget && AppBizDataManager.isNumberAnimationEnabled()) {
                    priceView.setRollingText(
                        startString = oriPriceTitle, endString = priceTitle
                    )

                    priceView.setScrollEndCallBack(object :
                        RollingTextView.NumberScrollListener {
                        // Sets the shimmer image and starts it once the price roll ends.
                        override fun onScrollEnd() {
                            // 开始显示shimmer
                            shimmerView.setShimmerImage(R.drawable.recharge_item_shimmer)
                            shimmerView.startShimmer()
                        }
                    })

                    priceView.post {
                        // Posted so the roll begins after this bind returns.
                        startNumberScroll()
                    }
                } else {
                    priceView.text = priceTitle
                    priceView.setScrollEndCallBack(null)
                }

                oriPriceView.visible()
                oriPriceView.text = oriPriceTitle
            } else {
                priceView.text = priceTitle
                // Clears any roll callback left on this recycled holder by an earlier item.
                priceView.setScrollEndCallBack(null)

                oriPriceView.gone()
            }
            periodView.text = item.pricePeriodStr

            // The immediate coin amount is always set; only the gift part beside it is optional.
            coinView.text = item.atOnceGetMoneyStr

            // 额外赠送 + {gettingGiftCoin}
            if (!item.atOnceGetGiftStr.isNullOrBlank()) {
                // The plus sign, gift icon and gift amount are shown or hidden together from
                // atOnceGetGiftStr.
                plusView.visible()

                freeCoinIconView.visible()
                freeCoinView.visible()
                freeCoinView.text = item.atOnceGetGiftStr
            } else {
                plusView.gone()

                freeCoinIconView.gone()
                freeCoinView.gone()
            }
            // 签到赠送说明，{0}处插入图标和赠送数量
            if (!item.finalMonthGetGiftStr.isNullOrBlank()) {
                descView.visible()

                // The resource string is first formatted with canSignDays; its "{0}" placeholder
                // is left for the gift amount and icon.
                val desc = itemView.context.resources.getString(
                    R.string.check_in_get_coin_rule,
                    item.canSignDays
                )

                // Only the first "{0}" marks where the icon goes, while replace below substitutes
                // every occurrence; with no placeholder the formatted string is shown as is.
                val index = desc.indexOf("{0}")
                if (index != -1) {
                    // {0}替换成点币数量，构造生成文本
                    try {
                        // Example: desc "Sign 30 days, get {0}" with "{0}" at 18 and gift "500"
                        // gives msg "Sign 30 days, get 500"; after the inserts, positions 18 to 20
                        // are space, icon, space, followed by "500".
                        val msg = desc.replace("{0}", item.finalMonthGetGiftStr)
                        val spannable = SpannableStringBuilder(msg)
                        // 点币的形象
                        val sprite = itemView.context.resources.getDrawable(R.drawable.recharge_shop_icon_free_coin_small)
                        // ImageSpan draws and measures the image by its drawable bounds, so they
                        // are set to the image's natural size.
                        sprite.setBounds(
                            0, 0,
                            sprite.intrinsicWidth,
                            sprite.intrinsicHeight
                        )

                        val span = ImageSpan(
                            sprite,
                            ImageSpan.ALIGN_CENTER
                        )

                        // Two spaces go in at the placeholder position; the second of them, index
                        // + 1 to index + 2, is the character the icon replaces.
                        spannable.insert(index, "  ")
                        // EXCLUSIVE_EXCLUSIVE keeps the space inserted next at index + 2 out of
                        // the icon span, so it stays a plain gap before the amount.
                        spannable.setSpan(span, index + 1, index + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.insert(index + 2, " ")

                        descView.text = spannable
                    } catch (e : Exception) {
                        // If span building fails, the formatted text is shown with its "{0}"
                        // placeholder still in place.
                        descView.text = desc
                    }
                } else {
                    descView.text = desc
                }
            } else {
                descView.gone()
            }

            // With a seal, both the percent and mark badges are hidden and the percent moves into
            // the seal corner with its up arrow, so updateBackground is not needed on this path.
            if (item.thirdSeal != null) {
                specialCornerGroupView.visible()
                percentView.gone()
                markView.gone()

                specialCornerDescView.text = item.thirdSeal.thirdSealText

                // Icons come from the first two seal entries; blank or missing ones are hidden and
                // their drawables cleared against recycled images.
                val iconUrl1 = item.thirdSeal.thirdSealIconList.getOrNull(0)
                if (!iconUrl1.isNullOrBlank()) {
                    specialCornerIcon1View.visible()
                    specialCornerIcon1View.loadImage(iconUrl1)
                } else {
                    specialCornerIcon1View.gone()
                    specialCornerIcon1View.setImageDrawable(null)
                }

                val iconUrl2 = item.thirdSeal.thirdSealIconList.getOrNull(1)
                if (!iconUrl2.isNullOrBlank()) {
                    specialCornerIcon2View.visible()
                    specialCornerIcon2View.loadImage(iconUrl2)
                } else {
                    specialCornerIcon2View.gone()
                    specialCornerIcon2View.setImageDrawable(null)
                }

                if (!item.extPercent.isNullOrBlank()) {
                    specialCornerPercentView.visible()
                    specialCornerPercentView.text = item.extPercent

                    specialCornerUpView.visible()
                } else {
                    specialCornerPercentView.gone()
                    specialCornerUpView.gone()
                }
            } else {
                // Without a seal, the icons are cleared and the percent and mark badges are driven
                // by extPercent and cornerMarkStr instead.
                specialCornerGroupView.gone()
                specialCornerIcon1View.setImageDrawable(null)
                specialCornerIcon2View.setImageDrawable(null)

                // 赠送比例（2倍，20%）
                if (!item.extPercent.isNullOrBlank()) {
                    percentView.visible()
                    percentView.text = item.extPercent
                } else {
                    percentView.gone()
                }

                // 角标
                if (!item.cornerMarkStr.isNullOrBlank()) {
                    markView.visible()
                    markView.text = item.cornerMarkStr
                } else {
                    markView.gone()
                }

                // Run only on this path because only here can either badge be visible.
                updateBackground()
            }
        }
    }

    /**
     * Host callbacks; each passes this adapter plus the row view and position, so the host can
     * fetch the item with getItem and act on it.
     */
    interface AdapterListener {
        fun onItemClick(adapter: ReadPagePayHintDActivityZoneListAdapter, view: View, position: Int)
        fun onItemLongClick(
            adapter: ReadPagePayHintDActivityZoneListAdapter,
            view: View,
            position: Int
        )

        fun onItemExposed(
            adapter: ReadPagePayHintDActivityZoneListAdapter,
            view: View,
            position: Int
        )
    }
}

/*
 * Shows a mixed list of recharge offers in a RecyclerView, where each list item carries one of
 * four payloads: an SVIP card, a VIP card, a new-bonus bundle or a plain coin pack.
 * getItemViewType picks a type by testing those payloads in a fixed order. onCreateViewHolder
 * inflates the matching layout, with SVIP and VIP sharing one holder. onBindViewHolder routes the
 * payload to that holder's bind. An item's isPlayNumberAnimationTarget flag is passed to the card
 * holders and then cleared, so the price roll from original to new price plays only on the first
 * bind. The shimmer that starts when a roll ends is stopped when the row leaves the window. Row
 * clicks are forwarded to an optional AdapterListener together with the row's position.
 */
package com.tormelin.ereader.pay

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.DynamicDrawableSpan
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

class RechargeShopActivityZoneListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * setItems replaces this reference with the caller's list itself, so later edits the caller
     * makes to that list reach RecyclerView only through another setItems or notify call.
     */
    private var items = ArrayList<LocalRechargeShopActivityZoneListItem>()
    /**
     * Stays null until setListener is called; while it is null, every holder's click handler does
     * nothing because of the safe call.
     */
    private var listener: AdapterListener? = null

    /**
     * Passed with secondaryColor as the pair of colors for setTextColors on the
     * LinearColorTextView fields of the bonus and SVIP holders, once per holder in init.
     */
    val primaryColor = Color.parseColor("#a24d00")
    val secondaryColor = Color.parseColor("#602e00")

    /**
     * A null argument becomes an empty list, so getItemCount is 0 rather than failing.
     * notifyDataSetChanged rebinds every visible row, and any row whose animation flag is still
     * set will roll its price on that bind.
     */
    fun setItems(newData: ArrayList<LocalRechargeShopActivityZoneListItem>?) {
        items = newData ?: arrayListOf()
        notifyDataSetChanged()
    }

    fun setListener(listener: AdapterListener?) {
        this.listener = listener
    }

    /**
     * Any index outside the list, such as -1 or items.size, hits the IndexOutOfBoundsException and
     * returns null. Callers like click handlers can therefore pass a stale position without
     * crashing.
     */
    fun getItem(position: Int): LocalRechargeShopActivityZoneListItem? {
        return try {
            items[position]
        } catch (e: Exception) {
            null
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The order of the checks decides the type when several payloads are set. For example, an item
     * with both svipCardInfo and coinShopItem is type 1. An item with no payload, or a missing
     * position, gets INVALID_TYPE, which onCreateViewHolder maps to an empty view.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position) ?: return RecyclerView.INVALID_TYPE
        return if (item.svipCardInfo != null) {
            1
        } else if (item.vipCardInfo != null) {
            2
        } else if (item.newBonusInfo != null) {
            3
        } else if (item.coinShopItem != null) {
            4
        } else {
            RecyclerView.INVALID_TYPE
        }
    }

    /**
     * The branches test payloads in the same order as getItemViewType, so each holder receives the
     * payload it was created for. If the holder type does not match, for example an
     * EmptyViewHolder, nothing is bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position) ?: return
        // The animation flag is read before it is cleared. Later binds of the same item, after
        // scrolling back or after notifyDataSetChanged, show the static new price.
        if (holder is SVIPCardAdapterViewHolder && item.svipCardInfo != null) {
            holder.bind(item.svipCardInfo, item.isPlayNumberAnimationTarget)
            if (item.isPlayNumberAnimationTarget) {
                item.isPlayNumberAnimationTarget = false
            }
        } else if (holder is SVIPCardAdapterViewHolder && item.vipCardInfo != null) {
            holder.bind(item.vipCardInfo, item.isPlayNumberAnimationTarget)
            if (item.isPlayNumberAnimationTarget) {
                item.isPlayNumberAnimationTarget = false
            }
        } else if (holder is NewBonusAdapterViewHolder && item.newBonusInfo != null) {
            holder.bind(item.newBonusInfo, item.isPlayNumberAnimationTarget)
            if (item.isPlayNumberAnimationTarget) {
                item.isPlayNumberAnimationTarget = false
            }
        } else if (holder is CoinAdapterViewHolder && item.coinShopItem != null) {
            holder.bind(item.coinShopItem)
        }
    }

    /**
     * The view types are the numbers produced by getItemViewType. Type 1 and type 2 both inflate
     * the SVIP layout. Each holder receives this adapter so its click handler can reach the
     * listener.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1, 2 -> {
                SVIPCardAdapterViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.recharge_shop_activity_zone_svip_item, parent, false),
                    this
                )
            }
            3 -> {
                NewBonusAdapterViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.recharge_shop_activity_zone_new_bonus_item, parent, false),
                    this
                )
            }
            4 -> {
                CoinAdapterViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.recharge_shop_activity_zone_coin_item, parent, false),
                    this
                )
            }
            else -> {
                // Any other type, including INVALID_TYPE, gets a bare View that no bind branch
                // ever fills.
                EmptyViewHolder(View(parent.context))
            }
        }
    }

    /**
     * Only delegates to the superclass. A shimmer stopped at detach is not restarted here; only a
     * new price roll's end callback starts one.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
    }

    /**
     * Stops any shimmer that a finished price roll started, before the row leaves the window. Coin
     * and empty holders have no shimmer, so they only reach the superclass call.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder is SVIPCardAdapterViewHolder) {
            holder.stopShimmer()
        } else if (holder is NewBonusAdapterViewHolder) {
            holder.stopShimmer()
        }
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * Holder for rows whose type is unknown. It wraps the plain View from onCreateViewHolder and
     * is never bound.
     */
    inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Holder for plain coin packs. It shows the coin amount, an optional bonus amount, the
     * localized price and up to two corner badges.
     */
    inner class CoinAdapterViewHolder(
        itemView: View,
        val adapter: RechargeShopActivityZoneListAdapter
    ) : RecyclerView.ViewHolder(itemView) {

        val rootView: View
        val coinView: TextView
        val priceView: TextView
        val plusView: TextView
        val freeCoinView: TextView
        val markView: TextView
        val percentView: TextView

        /**
         * position is read when the click happens, so a recycled holder reports the row it
         * currently shows. That value can fall outside the list, which getItem turns into null.
         */
        init {
            itemView.setOnClickListener {
                adapter.listener?.onItemClick(adapter, itemView, position)
            }
            rootView = itemView.findViewById(R.id.contentRootView)
            coinView = itemView.findViewById(R.id.coinView)
            priceView = itemView.findViewById(R.id.priceView)
            plusView = itemView.findViewById(R.id.plusView)
            freeCoinView = itemView.findViewById(R.id.freeCoinView)
            markView = itemView.findViewById(R.id.markView)
            percentView = itemView.findViewById(R.id.percentView)
        }

        /**
         * Picks corner backgrounds from the current badge visibility, so it must run after bind
         * has shown or hidden both badges. Both visible: the percent badge gets style 2 and the
         * mark gets dark style 4. Only one visible: that one gets style 1. Neither visible:
         * nothing changes.
         */
        fun updateBackground() {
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
         * Each optional text hides its view when null or blank and otherwise shows and fills it.
         * The whole bind sits in a try, so an exception only prints a stack trace and leaves the
         * row partly updated.
         */
        @SuppressLint("RestrictedApi")
        fun bind(item: CoinShopItem) {
            try {
                rootView.isSelected = item.isDefault
                coinView.text = item.detail
                // The plus sign and the bonus amount share one condition, so neither shows without
                // the other.
                if (item.extStr.isNullOrBlank() == true) {
                    plusView.gone()
                    freeCoinView.gone()
                } else {
                    plusView.visible()
                    freeCoinView.visible()
                    freeCoinView.text = item.extStr
                }
                // Price text comes from PayBizManager.getLocalPriceTitle using the item's id,
                // title and code.
                priceView.text = PayBizManager.getLocalPriceTitle(
                    item.itemId, item.title, item.code
                )
                if (item.percentage.isNullOrBlank() == true) {
                    percentView.gone()
                } else {
                    percentView.visible()
                    percentView.text = item.percentage
                }
                if (item.cornerMarkStr.isNullOrBlank() == true) {
                    markView.gone()
                } else {
                    markView.visible()
                    markView.text = item.cornerMarkStr
                }
                // Called last, after both badges have their final visibility.
                updateBackground()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Holder for new-bonus bundles. It shows an average price, a new price that may roll from a
     * struck-through original price, coin and bonus amounts, a check-in description with an inline
     * icon, and either the usual badges or a special corner group.
     */
    inner class NewBonusAdapterViewHolder(
        itemView: View,
        var adapter: RechargeShopActivityZoneListAdapter
    ) : RecyclerView.ViewHolder(itemView) {

        val rootView: View
        val avgPriceGroupView: View
        val avgPriceValueView: TextView
        val avgPricePeriodView: TextView
        val priceView: RollingTextView
        val oriPriceView: TextView
        val periodView: TextView
        val coinView: LinearColorTextView
        val plusView: TextView
        val freeCoinView: LinearColorTextView
        val descView: TextView
        val markView: TextView
        val percentView: TextView
        val specialCornerGroupView: View
        val specialCornerDescView: TextView
        val specialCornerIcon1View: ImageView
        val specialCornerIcon2View: ImageView
        val specialCornerPercentView: TextView
        val shimmerView: ShimmerView

        /**
         * Same click forwarding as the other holders: the position is read at click time.
         */
        init {
            itemView.setOnClickListener {
                adapter.listener?.onItemClick(adapter, itemView, position)
            }
            rootView = itemView.findViewById(R.id.contentRootView)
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
            markView = itemView.findViewById(R.id.markView)
            percentView = itemView.findViewById(R.id.percentView)
            specialCornerGroupView = itemView.findViewById(R.id.specialCornerGroupView)
            specialCornerDescView = itemView.findViewById(R.id.specialCornerDescView)
            specialCornerIcon1View = itemView.findViewById(R.id.specialCornerIcon1View)
            specialCornerIcon2View = itemView.findViewById(R.id.specialCornerIcon2View)
            specialCornerPercentView = itemView.findViewById(R.id.specialCornerPercentView)
            shimmerView = itemView.findViewById(R.id.shimmerView)
            // Both coin texts take the adapter's color pair once per holder, since bind never
            // changes them.
            coinView.setTextColors(primaryColor, secondaryColor)
            freeCoinView.setTextColors(primaryColor, secondaryColor)
            // OR-ing in the strike-through flag keeps the view's existing paint flags, so the
            // original price is drawn crossed out on every bind.
            oriPriceView.paintFlags = oriPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }

        /**
         * Same background choice as the coin holder: both badges use styles 2 and dark 4, a single
         * badge uses style 1. It is called only when no special corner group is shown.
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
         * Called from onViewDetachedFromWindow to end a shimmer that a finished roll started.
         */
        fun stopShimmer() {
            shimmerView.stopShimmer()
        }

        fun bind(item: DailyCoinsBundleBCardInfo, isPlayNumberAnimationTarget: Boolean) {
            rootView.isSelected = item.isDefault
            // 平均价
            if (item.avgPriceForDayStr.isNullOrBlank() == false) {
                avgPriceGroupView.visible()
                avgPriceValueView.text = PayBizManager.formatAveragePrice(
                    item.itemId, item.priceRatio, item.avgPriceForDayStr, item.avgPriceRatio,
                    item.code
                )
                avgPricePeriodView.text = item.avgPricePeriodStr
                // The period label is optional inside the group: it is hidden on its own when
                // blank, while the average value still shows.
                if (item.avgPricePeriodStr.isNullOrBlank() == false) {
                    avgPricePeriodView.visible()
                } else {
                    avgPricePeriodView.gone()
                }
            } else {
                avgPriceGroupView.gone()
                avgPriceValueView.text = ""
                avgPricePeriodView.text = ""
            }
            // 价格
            val newPriceText = PayBizManager.formatPriceWithRatio(
                itemId = item.itemId,
                priceStr = item.title,
                ratio = item.priceRatio,
                payServerCode = item.code
            )
            // The original price is formatted only when originalTitle has text, using its own
            // originalPriceRatio. Otherwise it is an empty string, which the next check treats as
            // "no original price".
            val oriPriceText = if (item.originalTitle.isNullOrBlank() == false) {
                PayBizManager.formatPriceWithRatio(
                    itemId = item.itemId,
                    priceStr = item.originalTitle,
                    ratio = item.originalPriceRatio,
                    payServerCode = item.code
                )
            } else {
                ""
            }
            // The price rolls only when all three hold: there is an original price to roll from,
            // this is the item's first animated bind, and AppBizDataManager allows number
            // animation. The roll runs from oriPriceText to newPriceText, and the shimmer starts
            // when it ends.
            if (oriPriceText.isNullOrBlank() == false) {
                if (isPlayNumberAnimationTarget && AppBizDataManager.isNumberAnimationEnabled()) {
                    priceView.setRollingText(oriPriceText, newPriceText)
                    priceView.setScrollEndCallBack(object :
                        RollingTextView.NumberScrollListener {
                        override fun onScrollEnd() {
                            shimmerView.setShimmerImage(R.drawable.recharge_item_shimmer)
                            shimmerView.startShimmer()
                        }
                    })
                    priceView.startScroll(true)
                } else {
                    priceView.text = newPriceText
                    priceView.setScrollEndCallBack(null)
                }
                oriPriceView.visible()
                oriPriceView.text = oriPriceText
            } else {
                // With no original price, the strike-through view is hidden and only the new price
                // shows.
                priceView.text = newPriceText
                priceView.setScrollEndCallBack(null)
                oriPriceView.gone()
            }
            // 时长
            periodView.text = item.pricePeriodStr
            // 即时币
            coinView.text = item.atOnceGetMoneyStr
            // 赠币
            if (item.atOnceGetGiftStr.isNullOrBlank() == false) {
                plusView.visible()
                freeCoinView.visible()
                freeCoinView.text = item.atOnceGetGiftStr
            } else {
                plusView.gone()
                freeCoinView.gone()
            }
            // 描述
            if (item.finalMonthGetGiftStr.isNullOrBlank() == false) {
                descView.visible()
                val descString = itemView.context.resources.getString(
                    R.string.check_in_get_coin_rule, item.canSignDays
                )
                val index = descString.indexOf("{0}")
                if (index != -1) {
                    // Worked example: the text "A {0} B" with gift "50" has index 2 and becomes "A
                    // 50 B". Inserting two spaces at 2 gives "A   50 B". The span covers [3,4),
                    // the second inserted space. Inserting one space at 4 then separates the icon
                    // from "50", so the icon has a space on each side.
                    try {
                        val descStringBuilder: SpannableStringBuilder = SpannableStringBuilder(
                            descString.replace(
                                "{0}",
                                item.finalMonthGetGiftStr
                            )
                        )
                        // setBounds to the drawable's intrinsic size is needed for ImageSpan to
                        // draw it at a nonzero size.
                        val drawable = itemView.context.resources.getDrawable(
                            R.drawable.recharge_shop_icon_free_coin_small
                        )
                        drawable.setBounds(
                            0, 0,
                            drawable.intrinsicWidth, drawable.intrinsicHeight
                        )
                        val imageSpan = ImageSpan(drawable, DynamicDrawableSpan.ALIGN_CENTER)
                        descStringBuilder.insert(index, "  ")
                        descStringBuilder.setSpan(
                            imageSpan,
                            index + 1,
                            index + 2,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        descStringBuilder.insert(index + 2, " ")
                        descView.text = descStringBuilder
                    } catch (e: Exception) {
                        // Any failure while building the span falls back to the formatted resource
                        // text, which still contains {0} and has no icon.
                        descView.text = descString
                    }
                } else {
                    // Without a {0} placeholder, the text shows as formatted and the gift amount
                    // does not appear.
                    descView.text = descString
                }
            } else {
                // The description is hidden but its old text is kept. Showing it again always sets
                // new text first.
                descView.gone()
            }
            // 特殊处理第三文案
            if (item.thirdSeal != null) {
                specialCornerGroupView.visible()
                percentView.gone()
                markView.gone()
                specialCornerDescView.text = item.thirdSeal.thirdSealText
                // Icons come from list positions 0 and 1. getOrNull returns null for a shorter
                // list. A missing or blank URL hides the view and clears its drawable, so an image
                // loaded for an earlier item does not stay visible.
                val icon1 = item.thirdSeal.thirdSealIconList.getOrNull(0)
                if (icon1.isNullOrBlank() == false) {
                    specialCornerIcon1View.visible()
                    specialCornerIcon1View.loadImage(icon1)
                } else {
                    specialCornerIcon1View.gone()
                    specialCornerIcon1View.setImageDrawable(null)
                }
                val icon2 = item.thirdSeal.thirdSealIconList.getOrNull(1)
                if (icon2.isNullOrBlank() == false) {
                    specialCornerIcon2View.visible()
                    specialCornerIcon2View.loadImage(icon2)
                } else {
                    specialCornerIcon2View.gone()
                    specialCornerIcon2View.setImageDrawable(null)
                }
                if (item.extPercent.isNullOrBlank() == false) {
                    specialCornerPercentView.visible()
                    specialCornerPercentView.text = item.extPercent
                } else {
                    specialCornerPercentView.gone()
                }
            } else {
                // Without a seal, the drawables of both special icons are cleared before the
                // normal badges are set up. updateBackground then styles the badges according to
                // which ones are visible.
                specialCornerGroupView.gone()
                specialCornerIcon1View.setImageDrawable(null)
                specialCornerIcon2View.setImageDrawable(null)
                // 角标
                if (item.extPercent.isNullOrBlank() == false) {
                    percentView.visible()
                    percentView.text = item.extPercent
                } else {
                    percentView.gone()
                }
                if (item.cornerMarkStr.isNullOrBlank() == false) {
                    markView.visible()
                    markView.text = item.cornerMarkStr
                } else {
                    markView.gone()
                }
                updateBackground()
            }
        }

    }

    /**
     * Holder shared by SVIP and VIP cards. Unlike the bonus holder, it takes its new price from
     * btnText, shows title and subtitle lines, and has no percent badge.
     */
    inner class SVIPCardAdapterViewHolder(
        itemView: View,
        var adapter: RechargeShopActivityZoneListAdapter
    ) : RecyclerView.ViewHolder(itemView) {

        val rootView: View
        val avgPriceGroupView: View
        val avgPriceValueView: TextView
        val avgPricePeriodView: TextView
        val priceView: RollingTextView
        val oriPriceView: TextView
        val periodView: TextView
        val titleView: LinearColorTextView
        val subTitleView: TextView
        val markView: TextView
        val specialCornerGroupView: View
        val specialCornerDescView: TextView
        val specialCornerIcon1View: ImageView
        val specialCornerIcon2View: ImageView
        val shimmerView: ShimmerView

        /**
         * Click forwarding and the one-time color and strike-through setup follow the same pattern
         * as the bonus holder.
         */
        init {
            itemView.setOnClickListener {
                adapter.listener?.onItemClick(adapter, itemView, position)
            }
            rootView = itemView.findViewById(R.id.contentRootView)
            avgPriceGroupView = itemView.findViewById(R.id.avgPriceGroupView)
            avgPriceValueView = itemView.findViewById(R.id.avgPriceValueView)
            avgPricePeriodView = itemView.findViewById(R.id.avgPricePeriodView)
            priceView = itemView.findViewById(R.id.priceView)
            oriPriceView = itemView.findViewById(R.id.oriPriceView)
            periodView = itemView.findViewById(R.id.periodView)
            titleView = itemView.findViewById(R.id.titleView)
            subTitleView = itemView.findViewById(R.id.subTitleView)
            markView = itemView.findViewById(R.id.markView)
            specialCornerGroupView = itemView.findViewById(R.id.specialCornerGroupView)
            specialCornerDescView = itemView.findViewById(R.id.specialCornerDescView)
            specialCornerIcon1View = itemView.findViewById(R.id.specialCornerIcon1View)
            specialCornerIcon2View = itemView.findViewById(R.id.specialCornerIcon2View)
            shimmerView = itemView.findViewById(R.id.shimmerView)
            titleView.setTextColors(primaryColor, secondaryColor)
            oriPriceView.paintFlags = oriPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }

        /**
         * Called from onViewDetachedFromWindow. It ends a shimmer started by the roll end callback
         * in bind.
         */
        fun stopShimmer() {
            shimmerView.stopShimmer()
        }

        /**
         * Average price, price roll and seal handling follow the bonus holder's rules. The new
         * price, however, comes from btnText rather than title.
         */
        fun bind(item: SVIPCardInfo, isPlayNumberAnimationTarget: Boolean) {
            rootView.isSelected = item.isDefault
            // 平均价
            if (item.avgPriceForDayStr.isNullOrBlank() == false) {
                avgPriceGroupView.visible()
                avgPriceValueView.text = PayBizManager.formatAveragePrice(
                    item.itemId, item.priceRatio, item.avgPriceForDayStr, item.avgPriceRatio,
                    item.code
                )
                avgPricePeriodView.text = item.avgPricePeriodStr
                if (item.avgPricePeriodStr.isNullOrBlank() == false) {
                    avgPricePeriodView.visible()
                } else {
                    avgPricePeriodView.gone()
                }
            } else {
                avgPriceGroupView.gone()
                avgPriceValueView.text = ""
                avgPricePeriodView.text = ""
            }
            // 价格
            val newPriceText = PayBizManager.formatPriceWithRatio(
                itemId = item.itemId,
                priceStr = item.btnText,
                ratio = item.priceRatio,
                payServerCode = item.code
            )
            val oriPriceText = if (item.originalTitle.isNullOrBlank() == false) {
                PayBizManager.formatPriceWithRatio(
                    itemId = item.itemId,
                    priceStr = item.originalTitle,
                    ratio = item.originalPriceRatio,
                    payServerCode = item.code
                )
            } else {
                ""
            }
            // Same three conditions for rolling as in the bonus holder: an original price, the
            // first animated bind, and the global animation switch.
            if (oriPriceText.isNullOrBlank() == false) {
                if (isPlayNumberAnimationTarget && AppBizDataManager.isNumberAnimationEnabled()) {
                    priceView.setRollingText(oriPriceText, newPriceText)
                    priceView.setScrollEndCallBack(object :
                        RollingTextView.NumberScrollListener {
                        override fun onScrollEnd() {
                            // Here the shimmer view is made visible before it starts, because this
                            // layout's shimmer may be hidden.
                            shimmerView.visible()
                            shimmerView.setShimmerImage(R.drawable.recharge_item_shimmer)
                            shimmerView.startShimmer()
                        }
                    })
                    priceView.startScroll(true)
                } else {
                    priceView.text = newPriceText
                    priceView.setScrollEndCallBack(null)
                }
                oriPriceView.visible()
                oriPriceView.text = oriPriceText
            } else {
                priceView.text = newPriceText
                priceView.setScrollEndCallBack(null)
                oriPriceView.gone()
            }
            // 时长
            periodView.text = item.pricePeriodStr
            // 二级文案
            if (item.title.isNullOrBlank() == false) {
                titleView.visible()
                titleView.text = item.title
            } else {
                titleView.gone()
            }
            // 三级文案
            if (item.subTitle.isNullOrBlank() == false) {
                subTitleView.visible()
                // When both an original price and localizedSubTitle exist, the original price is
                // substituted into the template. For example, "was %s" becomes "was " followed by
                // the formatted original price. A bad format string falls back to the plain
                // subTitle.
                if (oriPriceText.isNullOrBlank() == false &&
                    item.localizedSubTitle.isNullOrBlank() == false
                ) {
                    subTitleView.text = try {
                        String.format(item.localizedSubTitle, oriPriceText)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        item.subTitle
                    }
                } else {
                    // Without an original price or a template, the plain subTitle is used
                    // unchanged.
                    subTitleView.text = item.subTitle
                }
            } else {
                subTitleView.gone()
            }
            // 特殊处理第三文案
            if (item.thirdSeal != null) {
                specialCornerGroupView.visible()
                markView.gone()
                specialCornerDescView.text = item.thirdSeal.thirdSealText
                val icon1 = item.thirdSeal.thirdSealIconList.getOrNull(0)
                if (icon1.isNullOrBlank() == false) {
                    specialCornerIcon1View.visible()
                    specialCornerIcon1View.loadImage(icon1)
                } else {
                    specialCornerIcon1View.gone()
                    specialCornerIcon1View.setImageDrawable(null)
                }
                val icon2 = item.thirdSeal.thirdSealIconList.getOrNull(1)
                if (icon2.isNullOrBlank() == false) {
                    specialCornerIcon2View.visible()
                    specialCornerIcon2View.loadImage(icon2)
                } else {
                    specialCornerIcon2View.gone()
                    specialCornerIcon2View.setImageDrawable(null)
                }
            } else {
                // Without a seal, the icon drawables are cleared and only the mark badge can
                // appear. No background update is needed, since this holder has a single badge.
                specialCornerGroupView.gone()
                specialCornerIcon1View.setImageDrawable(null)
                specialCornerIcon2View.setImageDrawable(null)
                // 角标
                if (item.cornerMarkStr.isNullOrBlank() == false) {
                    markView.visible()
                    markView.text = item.cornerMarkStr
                } else {
                    markView.gone()
                }
            }
        }

    }

    /**
     * Callbacks the host implements to receive row events, each carrying this adapter, the row's
     * root view and a position.
     */
    interface AdapterListener {

        /**
         * Triggered by a tap on any non-empty row. The position is read at tap time, so it can
         * fall outside the list; getItem on such a position returns null.
         */
        fun onItemClick(adapter: RechargeShopActivityZoneListAdapter, itemView: View, position: Int)

        fun onItemLongClick(
            adapter: RechargeShopActivityZoneListAdapter,
            itemView: View,
            position: Int
        )

        fun onItemExpose(adapter: RechargeShopActivityZoneListAdapter, itemView: View, position: Int)
    }

}

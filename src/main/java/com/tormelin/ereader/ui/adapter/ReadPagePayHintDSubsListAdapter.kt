/*
 * Feeds a RecyclerView of paid offer cards on a reader page. Each ChapterPreviewSubsItem becomes
 * an SVIP, VIP or new-bonus card, chosen by which of its fields is non-null; SVIP and VIP cards
 * share one holder and layout. Binding fills prices, the average price, badges and the night mask.
 * Attaching a card to the window starts its live countdown, and detaching it stops the countdown
 * and the shimmer. playNumberAnimation arms a one-shot price roll from the struck-through original
 * price, and it is cleared on the next bind of the target item; clicks and finished countdowns
 * reach the host through AdapterListener.
 */
package com.tormelin.ereader.ui.adapter

import android.annotation.SuppressLint
import android.graphics.Paint
import android.text.SpannableStringBuilder
import android.text.Spanned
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
import com.tormelin.ereader.model.ChapterPreviewSubsItem
import com.tormelin.ereader.model.DailyCoinsBundleBCardInfo
import com.tormelin.ereader.model.SVIPCardInfo
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.repository.PayBizManager
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.ui.widget.SimpleCountdownView
import com.tormelin.ereader.widget.RollingTextView
import com.tormelin.ereader.widget.ShimmerView
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper

class ReadPagePayHintDSubsListAdapter @JvmOverloads constructor(
    private val autoReleaseCountdown: Boolean = true
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * When true, every card is bound as not selected and isDefault is ignored; otherwise a card is
     * selected exactly when its isDefault is set.
     */
    private var subsNotSelected = false

    /**
     * Only stores the flag and refreshes nothing, so it reaches a card on that card's next bind;
     * call setItems or a notify method afterwards to apply it to cards already shown.
     */
    fun setSubsNotSelected(notSelected: Boolean) {
        subsNotSelected = notSelected
    }

    /**
     * Callbacks to the host: onSubItemClick comes from SVIP and VIP cards, onItemClick from
     * new-bonus cards, and onCountdownFinished when a card's timer ends or is found already over
     * on attach.
     */
    interface AdapterListener {

        fun onItemClick(adapter: ReadPagePayHintDSubsListAdapter, view: View, position: Int)

        fun onSubItemClick(adapter: ReadPagePayHintDSubsListAdapter, view: View, position: Int)

        fun onCountdownFinished()
    }

    /**
     * Shared reader control, read on each bind only for its night-mode flag.
     */
    private val readBookControl: ReadBookControl = ReadBookControl.getInstance()

    /**
     * Backing list for every adapter call; positions and view types are read from it, and it is
     * replaced only through setItems.
     */
    private var items: ArrayList<ChapterPreviewSubsItem> = ArrayList()

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(newData: ArrayList<ChapterPreviewSubsItem>?) {
        // A null list becomes an empty one, and a non-null list is kept as given. The whole list
        // is redrawn because no diff is computed.
        items = newData ?: ArrayList()
        notifyDataSetChanged()
    }

    private var listener: AdapterListener? = null

    fun setListener(listener: AdapterListener?) {
        this.listener = listener
    }

    /**
     * 播放数字动画
     */
    private var pendingNumberAnimation = false

    /**
     * Arms the one-shot price animation and rebinds only the first item whose
     * isPlayNumberAnimationTarget is set. The flag stays armed until a target item is bound, so if
     * no item is a target now, the next target bound later will animate.
     */
    fun playNumberAnimation() {
        pendingNumberAnimation = true
        for ((index, item) in items.withIndex()) {
            if (item.isPlayNumberAnimationTarget) {
                notifyItemChanged(index)
                break
            }
        }
    }

    /**
     * Returns null instead of throwing for any index outside the list, for example -1 or
     * items.size, so callers that get stale positions skip their work.
     */
    fun getItem(position: Int): ChapterPreviewSubsItem? {
        try {
            return items[position]
        } catch (e: Exception) {
            return null
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // An out-of-range position, or an item with none of svip, vip or newBonus, maps to -1,
        // which onCreateViewHolder turns into an empty placeholder view.
        val item = getItem(position) ?: return -1

        // The order sets priority: an item carrying both svip and vip is shown as an SVIP card,
        // and onBindViewHolder tests the fields in the same order.
        return when {
            item.svip != null -> SVIP_CARD_VIEW_TYPE
            item.vip != null -> VIP_CARD_VIEW_TYPE
            item.newBonus != null -> NEW_BONUS_VIEW_TYPE

            else -> -1
        }
    }

    /**
     * Each branch pairs a holder type with the field that chose it. A mismatch, such as an
     * EmptyViewHolder, falls through and binds nothing.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position) ?: return

        if (holder is SVIPCardAdapterViewHolder && item.svip != null) {
            // The animation argument is true only when this item is the target and
            // playNumberAnimation has armed the adapter.
            holder.bindItem(
                item.svip,
                item.isPlayNumberAnimationTarget && pendingNumberAnimation,
            )
            if (item.isPlayNumberAnimationTarget && pendingNumberAnimation) {
                //重置动画标志位
                item.isPlayNumberAnimationTarget = false
                // Both flags are cleared right after the bind so the animation runs once. A later
                // rebind of the same item, for example when it is scrolled back into view, shows
                // the final price directly.
                pendingNumberAnimation = false
            }
        } else if (holder is SVIPCardAdapterViewHolder && item.vip != null) {
            // VIP items go through the same holder and bindItem as SVIP items, so the two cards
            // differ only in their data.
            holder.bindItem(
                item.vip,
                item.isPlayNumberAnimationTarget && pendingNumberAnimation,
            )
            if (item.isPlayNumberAnimationTarget && pendingNumberAnimation) {
                //重置动画标志位
                item.isPlayNumberAnimationTarget = false
                pendingNumberAnimation = false
            }
        } else if (holder is NewBonusAdapterViewHolder && item.newBonus != null) {
            holder.bindItem(
                item.newBonus,
                item.isPlayNumberAnimationTarget && pendingNumberAnimation
            )
            if (item.isPlayNumberAnimationTarget && pendingNumberAnimation) {
                //重置动画标志位
                item.isPlayNumberAnimationTarget = false
                pendingNumberAnimation = false
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Each view type inflates its layout without attaching it to parent, because RecyclerView
        // adds the view itself. SVIP and VIP share one layout.
        return when (viewType) {
            NEW_BONUS_VIEW_TYPE -> {
                NewBonusAdapterViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.read_page_pay_hint_d_subs_new_bonus_list_item,
                            parent,
                            false
                        ),
                    this
                )
            }
            SVIP_CARD_VIEW_TYPE -> {
                SVIPCardAdapterViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.read_page_pay_hint_d_subs_svip_list_item,
                            parent,
                            false
                        ),
                    this
                )
            }
            VIP_CARD_VIEW_TYPE -> {
                SVIPCardAdapterViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(
                            R.layout.read_page_pay_hint_d_subs_svip_list_item,
                            parent,
                            false
                        ),
                    this
                )
            }
            else -> {
                // 返回一个空的ViewHolder而不是null
                EmptyViewHolder(View(parent.context))
            }
        }
    }

    /**
     * Live countdowns start here rather than in onBindViewHolder, so a timer runs only while its
     * card is on screen; bind only shows the remaining time as static text. The item is looked up
     * again by the holder's position, and a position with no item starts nothing.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is SVIPCardAdapterViewHolder) {
            val item = getItem(holder.position)
            if (item != null) {
                if (item.svip != null) {
                    holder.bindCountdown(item.svip)
                } else if (item.vip != null) {
                    holder.bindCountdown(item.vip)
                }
            }
        } else if (holder is NewBonusAdapterViewHolder) {
            val newBonus = getItem(holder.position)?.newBonus
            if (newBonus != null) {
                holder.bindCountdown(newBonus)
            }
        }
    }

    /**
     * Stops the countdown and the shimmer before the view leaves the window, pairing with the
     * restart in onViewAttachedToWindow. EmptyViewHolder has nothing to release.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        if (holder is SVIPCardAdapterViewHolder) {
            holder.releaseResources()
        } else if (holder is NewBonusAdapterViewHolder) {
            holder.releaseResources()
        }
        super.onViewDetachedFromWindow(holder)
    }

    // 空的ViewHolder类
    inner class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Card for SVIP and VIP items. bindItem sets all static content and badge backgrounds,
     * bindCountdown runs on attach to start or hide the timer, and releaseResources runs on
     * detach. onCreateViewHolder passes the enclosing adapter, so adapter.listener and listener
     * are the same field.
     */
    @SuppressLint("SetTextI18n")
    inner class SVIPCardAdapterViewHolder(
        itemView: View,
        private var adapter: ReadPagePayHintDSubsListAdapter
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * Root whose selected state marks the default offer, or marks none when subsNotSelected is
         * set.
         */
        private val contentRootView: View = itemView.findViewById(R.id.contentRootView)

        /**
         * 均价视图
         */
        private val avgPriceGroupView: View = itemView.findViewById(R.id.avgPriceGroupView)

        /**
         * 平均价格
         */
        private val avgPriceValueView: TextView = itemView.findViewById(R.id.avgPriceValueView)

        /**
         * 平均价格周期
         */
        private val avgPricePeriodView: TextView = itemView.findViewById(R.id.avgPricePeriodView)

        /**
         * 价格
         */
        private val priceView: RollingTextView = itemView.findViewById(R.id.priceView)

        /**
         * 原金额
         */
        private val oriPriceView: TextView = itemView.findViewById(R.id.oriPriceView)

        /**
         * 价格周期
         */
        private val periodView: TextView = itemView.findViewById(R.id.periodView)

        /**
         * 标题视图
         */
        private val titleView: TextView = itemView.findViewById(R.id.titleView)

        /**
         * 副标题视图
         */
        private val subTitleView: TextView = itemView.findViewById(R.id.subTitleView)

        /**
         * Shows the offer's remaining time. bindItem sets it as static text, and bindCountdown may
         * start it ticking on attach.
         */
        private val countdownView: SimpleCountdownView = itemView.findViewById(R.id.countdownView)

        /**
         * 角标
         */
        private val markView: TextView = itemView.findViewById(R.id.markView)

        /**
         * 第三方角标
         */
        private val specialCornerGroupView: View = itemView.findViewById(R.id.specialCornerGroupView)
        private val specialCornerDescView: TextView = itemView.findViewById(R.id.specialCornerDescView)
        private val specialCornerIcon1View: ImageView = itemView.findViewById(R.id.specialCornerIcon1View)

        private val specialCornerIcon2View: ImageView = itemView.findViewById(R.id.specialCornerIcon2View)

        /**
         * Shimmer that starts only after a rolling price animation ends, and is stopped on detach.
         */
        private val shimmerView: ShimmerView = itemView.findViewById(R.id.shimmerView)
        /**
         * Overlay shown in night mode, switched on or off on each bind from readBookControl.
         */
        private val nightMaskView: View =
            itemView.findViewById(R.id.nightMaskView)

        init {
            // A click reports onSubItemClick with the holder's position at click time, then passes
            // the view to the analytics auto-track helper.
            itemView.setOnClickListener { view ->
                adapter.listener?.onSubItemClick(adapter, itemView, position)
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }

            // 配置倒计时视图
            countdownView.setAutoRelease(adapter.autoReleaseCountdown)

            // Adds the strike-through flag to the existing paint flags once per holder, so every
            // original price this holder shows is struck through.
            oriPriceView.paintFlags = oriPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }

        /**
         * Called on detach. Stops any ticking timer and any shimmer that a finished price
         * animation may have started.
         */
        fun releaseResources() {
            // 取消倒计时
            countdownView.stop()
            shimmerView.stopShimmer()
        }

        fun bindItem(
            item: SVIPCardInfo,
            isPlayNumberAnimationTarget: Boolean
        ) {
            // Visibility and selection are set on every bind because holders are reused and may
            // still carry state from a previous item.
            if (readBookControl.isNightMode) {
                nightMaskView.visible()
            } else
                nightMaskView.gone()

            if (subsNotSelected) {
                contentRootView.isSelected = false
            } else
                contentRootView.isSelected = item.isDefault

            // 平均价格文本
            if (!item.avgPriceForDayStr.isNullOrBlank()) {
                avgPriceGroupView.visible()
                // PayBizManager formats the average price from the item's id, price ratio, average
                // string, average ratio and code. The period label appears only when it is
                // non-blank.
                avgPriceValueView.text = PayBizManager.formatAveragePrice(
                    item.itemId,
                    item.priceRatio,
                    item.avgPriceForDayStr,
                    item.avgPriceRatio,
                    item.code
                )
                avgPricePeriodView.text = item.avgPricePeriodStr
                if (!item.avgPricePeriodStr.isNullOrBlank()) {
                    avgPricePeriodView.visible()
                } else
                    avgPricePeriodView.gone()
            } else {
                avgPriceGroupView.gone()
                // Texts are cleared as well as hidden so a recycled card holds no old values.
                avgPriceValueView.text = ""
                avgPricePeriodView.text = ""
            }

            // 价格文本
            val price = PayBizManager.formatPriceWithRatio(
                item.itemId,
                item.btnText,
                item.priceRatio,
                item.code
            )

            // price comes from btnText and oriPrice from originalTitle, each passed with its own
            // ratio through formatPriceWithRatio. A blank originalTitle gives an empty oriPrice,
            // which turns off both the struck-through label and the animation.
            val oriPrice = if (!item.originalTitle.isNullOrBlank()) {
                PayBizManager.formatPriceWithRatio(
                    item.itemId,
                    item.originalTitle,
                    item.originalPriceRatio,
                    item.code
                )
            } else
                ""

            // 原始价格（带删除线）
            if (!oriPrice.isNullOrBlank()) {
                // The price rolls only when there is an original price to roll from, this card is
                // the armed target, and the app-wide switch allows number animation.
                if (isPlayNumberAnimationTarget && AppBizDataManager.isNumberAnimationEnabled()) {
                    // The roll runs from oriPrice to price, for example from a struck value of
                    // 9.99 down to 4.99. The shimmer is shown and started only when the scroll
                    // reports its end.
                    priceView.setRollingText(oriPrice, price)

                    priceView.setScrollEndCallBack(object:RollingTextView.NumberScrollListener {
                        override fun onScrollEnd() {
                            shimmerView.visible()
                            shimmerView.setShimmerImage(R.drawable.recharge_item_shimmer)
                            shimmerView.startShimmer()
                        }
                    })

                    // startScroll is posted so it runs after the current bind rather than inside
                    // it.
                    priceView.post {
                        startPriceScroll()
                    }
                } else {
                    priceView.text = price
                    // Clearing the callback keeps a shimmer armed for a previous item from firing
                    // on this one.
                    priceView.setScrollEndCallBack(null)
                }

                oriPriceView.visible()
                oriPriceView.text = oriPrice
            } else {
                priceView.text = price
                priceView.setScrollEndCallBack(null)
                oriPriceView.gone()
            }

            // 周期文本
            periodView.text = item.pricePeriodStr

            // 标题
            if (!item.title.isNullOrBlank()) {
                titleView.visible()
                titleView.text = item.title
            } else
                titleView.gone()

            // 副标题
            if (!item.subTitle.isNullOrBlank()) {
                subTitleView.visible()
                // With an original price, a non-blank localizedSubTitle is used as a format
                // pattern with oriPrice as its only argument; for example, the pattern 'Was %s'
                // with oriPrice '$9.99' gives 'Was $9.99'. If formatting throws, for example
                // because the pattern needs more arguments, the plain subTitle is shown. Without
                // an original price, subTitle is shown as it is.
                if (!oriPrice.isNullOrBlank()) {
                    val localizedSubTitle = item.localizedSubTitle

                    if (!localizedSubTitle.isNullOrBlank()) {
                        subTitleView.text = try {
                            String.format(localizedSubTitle, oriPrice)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            item.subTitle
                        }
                    } else {
                        subTitleView.text = item.subTitle
                    }
                } else
                    subTitleView.text = item.subTitle
            } else
                subTitleView.gone()

            // 角标和倒计时
            if (item.thirdSeal != null) {
                // A third-party seal replaces the usual corner: the mark and countdown are hidden
                // and stopped, and bindCountdown returns early for such items, so no timer runs
                // for them.
                specialCornerGroupView.visible()

                markView.gone()
                countdownView.gone()
                countdownView.stop()

                specialCornerDescView.text = item.thirdSeal.thirdSealText

                // Up to two seal icons are read from thirdSealIconList at indexes 0 and 1, and
                // getOrNull copes with shorter lists. A missing or blank entry hides its view and
                // clears its image, so a reused card shows no previous icon.
                if (!item.thirdSeal.thirdSealIconList.getOrNull(0).isNullOrBlank()) {
                    specialCornerIcon1View.visible()
                    specialCornerIcon1View.loadImage(item.thirdSeal.thirdSealIconList.getOrNull(0))
                } else {
                    specialCornerIcon1View.gone()
                    specialCornerIcon1View.setImageDrawable(null)
                }

                if (!item.thirdSeal.thirdSealIconList.getOrNull(1).isNullOrBlank()) {
                    specialCornerIcon2View.visible()
                    specialCornerIcon2View.loadImage(item.thirdSeal.thirdSealIconList.getOrNull(1))
                } else {
                    specialCornerIcon2View.gone()
                    specialCornerIcon2View.setImageDrawable(null)
                }

            } else {
                // Without a seal, both icon views are cleared even though their group is hidden,
                // so a later seal bind starts from empty images.
                specialCornerGroupView.gone()
                specialCornerIcon1View.setImageDrawable(null)
                specialCornerIcon2View.setImageDrawable(null)

                // 角标
                if (!item.cornerMarkStr.isNullOrBlank()) {
                    markView.visible()
                    markView.text = item.cornerMarkStr
                } else
                    markView.gone()

                // At bind time the countdown only shows actLeftTime as text. stop() stops any
                // timer left from a previous item, and ticking starts in bindCountdown on attach.
                if (item.actLeftTime > 0) {
                    countdownView.visible()
                    countdownView.setCountdownText(item.actLeftTime)
                    countdownView.stop()
                } else {
                    countdownView.gone()
                    countdownView.stop()
                }
                // 更新角标背景
                updateCornerBackground()
            }
        }

        /**
         * Runs on attach, after bindItem. If needExpose is set and time is left, actLeftTime is
         * shown as frozen text with no timer. Otherwise realActivityLeftTime decides. Above zero,
         * the timer starts after a post. At zero while actLeftTime was still positive, the offer
         * ran out after the data was loaded, so the countdown is hidden and the host is told at
         * once. With no time at all, the countdown is just hidden.
         */
        fun bindCountdown(item: SVIPCardInfo) {
            // A seal card keeps the countdown hidden, as bind left it.
            if (item.thirdSeal != null) return
            if (item.needExpose && item.actLeftTime > 0) {
                countdownView.visibility = View.VISIBLE
                countdownView.setCountdownText(item.actLeftTime)

                countdownView.stop()

            } else {
                val realLeftTime = item.realActivityLeftTime()
                if (realLeftTime > 0) {
                    countdownView.visibility = View.VISIBLE
                    // The start is posted so it runs after attaching finishes; inside the lambda,
                    // this is the holder.
                    countdownView.post {
                        startCountdown(this, realLeftTime, this@ReadPagePayHintDSubsListAdapter)
                    }
                } else if (item.actLeftTime > 0) {
                    countdownView.visibility = View.GONE
                    countdownView.stop()

                    // Reported here because no timer will run to fire onCountdownEnd for an offer
                    // that is already over.
                    listener?.onCountdownFinished()

                } else {
                    countdownView.visibility = View.GONE
                    countdownView.stop()
                }
            }

            // Backgrounds are recomputed because this method may have changed the countdown's
            // visibility since bindItem. For example, a countdown shown at bind but hidden here
            // leaves the mark alone, and the mark then takes the single-badge style.
            updateCornerBackground()
        }

        /**
         * Picks backgrounds from which of the mark and the countdown are VISIBLE or GONE. With
         * both shown, the mark gets style 2 and the countdown dark style 4; a lone mark gets style
         * 1, and a lone countdown dark style 1. With neither shown, or with either one INVISIBLE,
         * no background changes.
         */
        private fun updateCornerBackground() {
            if (markView.visibility == View.VISIBLE && countdownView.visibility == View.VISIBLE) {
                markView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_2)
                countdownView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_dark_bg_style_4)
            } else if (markView.visibility == View.VISIBLE && countdownView.visibility == View.GONE) {
                markView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_1)
            } else if (markView.visibility == View.GONE && countdownView.visibility == View.VISIBLE) {
                countdownView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_dark_bg_style_1)
            }
        }

        /**
         * Registers a listener that forwards the countdown's end to the host's
         * onCountdownFinished, then starts the timer from leftTime.
         */
        private fun startCountdown(
            holder: SVIPCardAdapterViewHolder,
            leftTime: Long,
            adapter: ReadPagePayHintDSubsListAdapter
        ) {
            holder.countdownView.setOnCountdownListener(object :
                SimpleCountdownView.OnCountdownListener {
                override fun onCountdownEnd() {
                    adapter.listener?.onCountdownFinished()
                }
            })

            holder.countdownView.start(leftTime)
        }

        /**
         * Reached only through the post in bindItem, after setRollingText and the end callback
         * have been set.
         */
        private fun startPriceScroll() {
            priceView.startScroll(true) // 开启滚动效果
        }
    }

    /**
     * Card for new-bonus items. It has the same price, average price, badge and countdown parts as
     * the SVIP card, plus coin amounts, a rule line with an inline coin icon, and a percent badge.
     * Its clicks report onItemClick instead of onSubItemClick.
     */
    @SuppressLint("SetTextI18n")
    inner class NewBonusAdapterViewHolder(
        itemView: View,
        private var adapter: ReadPagePayHintDSubsListAdapter
    ) : RecyclerView.ViewHolder(itemView) {

        private val contentRootView: View = itemView.findViewById(R.id.contentRootView)

        private val avgPriceGroupView: View = itemView.findViewById(R.id.avgPriceGroupView)
        private val avgPriceValueView: TextView = itemView.findViewById(R.id.avgPriceValueView)
        private val avgPricePeriodView: TextView = itemView.findViewById(R.id.avgPricePeriodView)

        /**
         * 价格
         */
        private val priceView: RollingTextView = itemView.findViewById(R.id.priceView)

        /**
         * 原金额
         */
        private val oriPriceView: TextView = itemView.findViewById(R.id.oriPriceView)

        /**
         * 价格周期
         */
        private val periodView: TextView = itemView.findViewById(R.id.periodView)

        private val coinIconView: ImageView = itemView.findViewById(R.id.coinIconView)
        private val coinView: TextView = itemView.findViewById(R.id.coinView)
        private val plusView: TextView = itemView.findViewById(R.id.plusView)
        private val freeCoinIconView: ImageView = itemView.findViewById(R.id.freeCoinIconView)
        private val freeCoinView: TextView = itemView.findViewById(R.id.freeCoinView)
        private val descView: TextView = itemView.findViewById(R.id.descView)

        private val countdownView: SimpleCountdownView = itemView.findViewById(R.id.countdownView)

        /**
         * 角标
         */
        private val markView: TextView = itemView.findViewById(R.id.markView)

        /**
         * Bonus percent badge in the normal corner row. When a third-party seal is shown, the
         * percent moves to specialCornerPercentView next to an up arrow.
         */
        private val percentView: TextView = itemView.findViewById(R.id.percentView)

        /**
         * 第三方角标
         */
        private val specialCornerGroupView: View = itemView.findViewById(R.id.specialCornerGroupView)
        private val specialCornerDescView: TextView = itemView.findViewById(R.id.specialCornerDescView)
        private val specialCornerIcon1View: ImageView = itemView.findViewById(R.id.specialCornerIcon1View)
        private val specialCornerIcon2View: ImageView = itemView.findViewById(R.id.specialCornerIcon2View)

        private val specialCornerPercentView: TextView =
            itemView.findViewById(R.id.specialCornerPercentView)
        private val specialCornerUpView: ImageView =
            itemView.findViewById(R.id.specialCornerUpView)

        private val shimmerView: ShimmerView = itemView.findViewById(R.id.shimmerView)

        private val nightMaskView: View =
            itemView.findViewById(R.id.nightMaskView)

        init {
            itemView.setOnClickListener { view ->
                adapter.listener?.onItemClick(adapter, itemView, position)
                SensorsDataAutoTrackHelper.trackViewOnClick(view)
            }
            // 配置倒计时视图
            countdownView.setAutoRelease(adapter.autoReleaseCountdown)

            // Strikes through the original price once per holder, as in the SVIP card.
            oriPriceView.paintFlags = oriPriceView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }

        fun releaseResources() {
            // 取消倒计时
            countdownView.stop()
            shimmerView.stopShimmer()
        }

        fun bindItem(item: DailyCoinsBundleBCardInfo, isPlayNumberAnimationTarget: Boolean) {
            if (readBookControl.isNightMode) {
                nightMaskView.visible()
            } else
                nightMaskView.gone()

            if (subsNotSelected) {
                contentRootView.isSelected = false
            } else
                contentRootView.isSelected = item.isDefault

            // 平均价格文本
            if (!item.avgPriceForDayStr.isNullOrBlank()) {
                avgPriceGroupView.visible()
                avgPriceValueView.text = PayBizManager.formatAveragePrice(
                    item.itemId,
                    item.priceRatio,
                    item.avgPriceForDayStr,
                    item.avgPriceRatio,
                    item.code
                )
                avgPricePeriodView.text = item.avgPricePeriodStr
                if (!item.avgPricePeriodStr.isNullOrBlank()) {
                    avgPricePeriodView.visible()
                } else
                    avgPricePeriodView.gone()
            } else {
                avgPriceGroupView.gone()
                avgPriceValueView.text = ""
                avgPricePeriodView.text = ""
            }

            // 价格文本
            val price = PayBizManager.formatPriceWithRatio(
                item.itemId,
                item.title,
                item.priceRatio,
                item.code
            )

            // Unlike the SVIP card, the current price is formatted from title rather than btnText;
            // the original price follows the same rule as there.
            val oriPrice = if (!item.originalTitle.isNullOrBlank()) {
                PayBizManager.formatPriceWithRatio(
                    item.itemId,
                    item.originalTitle,
                    item.originalPriceRatio,
                    item.code
                )
            } else
                ""

            // 原始价格（带删除线）
            if (!oriPrice.isNullOrBlank()) {
                // The same one-shot roll as the SVIP card; on scroll end, this callback sets the
                // shimmer image and starts it.
                if (isPlayNumberAnimationTarget && AppBizDataManager.isNumberAnimationEnabled()) {
                    priceView.setRollingText(oriPrice, price)
                    priceView.setScrollEndCallBack(object :
                        RollingTextView.NumberScrollListener {
                        override fun onScrollEnd() {
                            shimmerView.setShimmerImage(R.drawable.recharge_item_shimmer)
                            shimmerView.startShimmer()
                        }
                    })
                    priceView.post {
                        startPriceScroll()
                    }
                } else {
                    priceView.text = price
                    priceView.setScrollEndCallBack(null)
                }

                oriPriceView.visible()
                oriPriceView.text = oriPrice
            } else {
                priceView.text = price
                priceView.setScrollEndCallBack(null)
                oriPriceView.gone()
            }

            // 周期文本
            periodView.text = item.pricePeriodStr

            // 立即获得的金币
            coinView.text = item.atOnceGetMoneyStr

            // The plus sign, free coin icon and free amount show or hide together, keyed on
            // atOnceGetGiftStr. coinView is set even when its text is null or blank.
            if (!item.atOnceGetGiftStr.isNullOrBlank()) {
                plusView.visible()
                freeCoinIconView.visible()
                freeCoinView.visible()

                freeCoinView.text = item.atOnceGetGiftStr
            } else {
                plusView.gone()
                freeCoinIconView.gone()
                freeCoinView.gone()
            }

            // 累计领取（金币）
            if (!item.finalMonthGetGiftStr.isNullOrBlank()) {
                // The rule text comes from check_in_get_coin_rule with canSignDays as its format
                // argument. A literal {0} left in the result marks where the gift amount and a
                // coin icon go.
                descView.visible()

                // 获取基础文本
                val baseText =
                    itemView.context.resources.getString(
                        R.string.check_in_get_coin_rule,
                        item.canSignDays
                    )

                // 找到{0}的位置
                val index = baseText.indexOf("{0}")

                // The index is taken from baseText before the replace. It still holds in
                // replacedText because nothing before {0} changes.
                if (index != -1) {
                    try {
                        // 替换{0}为實際文本
                        val replacedText =
                            baseText.replace("{0}", item.finalMonthGetGiftStr.toString())
                        val stringBuilder = SpannableStringBuilder(replacedText)

                        val drawable =
                            itemView.context.resources.getDrawable(R.drawable.recharge_shop_icon_free_coin_small)
                        // ImageSpan needs bounds set on the drawable in order to draw it, so the
                        // drawable's own intrinsic size is used.
                        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)

                        // 创建ImageSpan
                        val imageSpan = ImageSpan(
                            drawable,
                            ImageSpan.ALIGN_CENTER
                        )

                        // 在原始{0}位置插入金币图标
                        stringBuilder.insert(index, "  ")
                        // Two spaces are inserted at index and the icon covers the second one; a
                        // third space then goes in at index + 2, just past the exclusive span. For
                        // example, with baseText 'Get {0} coins' and gift '30', index is 4 and
                        // replacedText is 'Get 30 coins', so the result reads 'Get', space, space,
                        // icon, space, '30 coins'.
                        stringBuilder.setSpan(
                            imageSpan,
                            index + 1,
                            index + 2,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        stringBuilder.insert(index + 2, " ")

                        descView.text = stringBuilder
                    } catch (e: Exception) {
                        // Any failure while building the span, such as a drawable that cannot be
                        // loaded, falls back to the formatted text with {0} still in it.
                        descView.text = baseText
                    }
                } else {
                    // 如果没有找到{0}，直接显示基础文本
                    descView.text = baseText
                }
            } else {
                descView.gone()
            }

            // 角标和倒计时
            if (item.thirdSeal != null) {
                // A seal hides the percent badge, mark and countdown in the normal row. The
                // percent value appears beside the seal with the up arrow instead, when extPercent
                // is non-blank.
                specialCornerGroupView.visible()

                percentView.gone()
                markView.gone()
                countdownView.gone()
                countdownView.stop()

                specialCornerDescView.text = item.thirdSeal.thirdSealText

                if (!item.thirdSeal.thirdSealIconList.getOrNull(0).isNullOrBlank()) {
                    specialCornerIcon1View.visible()
                    specialCornerIcon1View.loadImage(item.thirdSeal.thirdSealIconList.getOrNull(0))
                } else {
                    specialCornerIcon1View.gone()
                    specialCornerIcon1View.setImageDrawable(null)
                }

                if (!item.thirdSeal.thirdSealIconList.getOrNull(1).isNullOrBlank()) {
                    specialCornerIcon2View.visible()
                    specialCornerIcon2View.loadImage(item.thirdSeal.thirdSealIconList.getOrNull(1))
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
                // Without a seal, the seal icons are cleared so a later seal bind starts from
                // empty images.
                specialCornerGroupView.gone()
                specialCornerIcon1View.setImageDrawable(null)
                specialCornerIcon2View.setImageDrawable(null)

                // 优惠
                if (!item.extPercent.isNullOrBlank()) {
                    percentView.visible()
                    percentView.text = item.extPercent
                } else
                    percentView.gone()

                // 角标
                if (!item.cornerMarkStr.isNullOrBlank()) {
                    markView.visible()
                    markView.text = item.cornerMarkStr
                } else
                    markView.gone()

                // The countdown shows only static text here. bindCountdown decides on attach
                // whether it ticks.
                if (item.actLeftTime > 0) {
                    countdownView.visible()
                    countdownView.setCountdownText(item.actLeftTime)
                    countdownView.stop()

                } else {
                    countdownView.gone()
                    countdownView.stop()
                }
                // 更新角标背景
                updateCornerBackground()
            }
        }

        /**
         * Follows the same rules as the SVIP card's bindCountdown: frozen text for needExpose, a
         * posted live timer when realActivityLeftTime is positive, and an immediate
         * onCountdownFinished when that time has run out although actLeftTime was positive.
         */
        fun bindCountdown(item: DailyCoinsBundleBCardInfo) {
            // A seal card keeps the countdown hidden, as bind left it.
            if (item.thirdSeal != null) return
            if (item.needExpose && item.actLeftTime > 0) {
                countdownView.visibility = View.VISIBLE
                countdownView.setCountdownText(item.actLeftTime)

                countdownView.stop()

            } else {
                val realLeftTime = item.realActivityLeftTime()
                if (realLeftTime > 0) {
                    countdownView.visibility = View.VISIBLE
                    countdownView.post {
                        startCountdown(this, realLeftTime)
                    }
                } else if (item.actLeftTime > 0) {
                    countdownView.visibility = View.GONE
                    countdownView.stop()

                    adapter.listener?.onCountdownFinished()

                } else {
                    countdownView.visibility = View.GONE
                    countdownView.stop()
                }
            }

            updateCornerBackground()
        }

        /**
         * Up to three badges sit in a row. The first one shown takes style 2, the last one shown
         * takes dark style 4, and a middle one takes dark style 3; a lone badge takes style 1, or
         * dark style 1 for the countdown. For example, with percent and countdown shown and the
         * mark gone, the percent gets style 2 and the countdown dark style 4. All three gone, or
         * any one INVISIBLE, changes nothing.
         */
        private fun updateCornerBackground() {
            if (percentView.visibility == View.VISIBLE && markView.visibility == View.VISIBLE && countdownView.visibility == View.VISIBLE) {
                percentView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_2)
                markView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_dark_bg_style_3)
                countdownView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_dark_bg_style_4)
            } else if (percentView.visibility == View.VISIBLE && markView.visibility == View.VISIBLE && countdownView.visibility == View.GONE) {
                percentView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_2)
                markView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_dark_bg_style_4)
            } else if (percentView.visibility == View.VISIBLE && markView.visibility == View.GONE && countdownView.visibility == View.VISIBLE) {
                percentView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_2)
                countdownView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_dark_bg_style_4)
            } else if (percentView.visibility == View.GONE && markView.visibility == View.VISIBLE && countdownView.visibility == View.VISIBLE) {
                markView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_2)
                countdownView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_dark_bg_style_4)
            } else if (percentView.visibility == View.VISIBLE && markView.visibility == View.GONE && countdownView.visibility == View.GONE) {
                percentView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_1)
            } else if (percentView.visibility == View.GONE && markView.visibility == View.VISIBLE && countdownView.visibility == View.GONE) {
                markView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_bg_style_1)
            } else if (percentView.visibility == View.GONE && markView.visibility == View.GONE && countdownView.visibility == View.VISIBLE) {
                countdownView.setBackgroundResource(R.drawable.recharge_shop_coin_list_item_corner_dark_bg_style_1)
            }
        }

        /**
         * Same as the SVIP card's startCountdown; it reports through the adapter passed in at
         * construction.
         */
        private fun startCountdown(holder: NewBonusAdapterViewHolder, leftTime: Long) {
            holder.countdownView.setOnCountdownListener(object :
                SimpleCountdownView.OnCountdownListener {
                override fun onCountdownEnd() {
                    adapter.listener?.onCountdownFinished()
                }
            })

            holder.countdownView.start(leftTime)
        }

        private fun startPriceScroll() {
            priceView.startScroll(true) // 开启滚动效果
        }
    }

    /**
     * View type ids. The -1 used for unknown items must stay distinct from these, or unknown items
     * would get card holders.
     */
    companion object {
        private const val SVIP_CARD_VIEW_TYPE = 1
        private const val VIP_CARD_VIEW_TYPE = 2
        private const val NEW_BONUS_VIEW_TYPE = 3
    }
}

/*
 * Shows a daily coins bundle in a dialog: the bundle total, an optional remark and a swipeable
 * carousel of extra rewards, with the selected reward's name shown under it. Callers create it
 * through newInstance, which stores the card info and the night-theme flag before any view exists.
 * doOnViewCreated then looks up the views, fills in the text, attaches the adapter and page
 * scaling to the ViewPager2, and switches drawables and colours when night styling applies.
 * Touches on the pager's container are passed on to the pager's inner RecyclerView, and the close
 * button dismisses the dialog.
 */
package com.tormelin.ereader.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.base.BaseNoTitleDialogFragment
import com.tormelin.ereader.model.DailyCoinsBundleBCardInfo
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.ui.adapter.DailyCoinsBundleExtGiftAdapter
import com.tormelin.ereader.widget.LinearColorTextView

class DailyCoinsBundleGiftDialogFragment : BaseNoTitleDialogFragment(), View.OnClickListener {
    companion object {
        fun newInstance(
            enableNightTheme: Boolean,
            cardInfo: DailyCoinsBundleBCardInfo
        ): DailyCoinsBundleGiftDialogFragment {
            // Both values are set straight on the new instance and are only read later, in
            // doOnViewCreated.
            return DailyCoinsBundleGiftDialogFragment().also {
                it.enableNightTheme = enableNightTheme
                it.cardInfo = cardInfo
            }
        }
    }

    /**
     * The lazy delegate delays building the adapter until doOnViewCreated first reads
     * adapter.value. By then newInstance has already set enableNightTheme, so the adapter receives
     * the caller's flag rather than the default false.
     */
    private val adapter = lazy { DailyCoinsBundleExtGiftAdapter(enableNightTheme) }
    private var recyclerView: RecyclerView? = null
    private var giftViewPager: ViewPager2? = null
    private var viewPagerContainer: ViewGroup? = null
    private var dividerViewGroup: ViewGroup? = null
    private var dividerLeftView: ImageView? = null
    private var dividerRightView: ImageView? = null
    private var closeButton: ImageView? = null
    private var rootView: ViewGroup? = null
    private var topMaskView: View? = null
    private var totalView: LinearColorTextView? = null
    private var totalEndTextView: TextView? = null
    private var remarkTextView: TextView? = null
    private var extraTextView: TextView? = null
    private var itemNameText: TextView? = null
    private val minScale = 0.8f
    private val maxScale = 1f

    override fun getLayoutResId(): Int {
        return R.layout.fragment_dialog_daily_coins_bundle_gift
    }

    /**
     * Used when newInstance is not called. With an empty extCardRewards, the carousel, divider and
     * item name are hidden.
     */
    private var cardInfo = DailyCoinsBundleBCardInfo()
    private var enableNightTheme = false
    override fun doOnViewCreated(view: View, savedInstanceState: Bundle?) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        rootView = view.findViewById(R.id.rootView)
        topMaskView = view.findViewById(R.id.topMaskView)
        totalView = view.findViewById(R.id.totalView)
        totalEndTextView = view.findViewById(R.id.totalEndTextView)
        // The trailing space keeps this label apart from the text that follows it.
        totalEndTextView?.text = "${getString(R.string.simple_benefits_packet_total)} "
        giftViewPager = view.findViewById(R.id.giftViewPage)
        closeButton = view.findViewById(R.id.closeBtn)
        closeButton?.setOnClickListener(this)
        remarkTextView = view.findViewById(R.id.remarkTextView)
        itemNameText = view.findViewById(R.id.itemNameText)
        extraTextView = view.findViewById(R.id.extraTextView)
        dividerLeftView = view.findViewById(R.id.dividerLeftView)
        dividerRightView = view.findViewById(R.id.dividerRightView)
        dividerViewGroup = view.findViewById(R.id.dividerViewGroup)
        viewPagerContainer = view.findViewById(R.id.viewPagerContainer)
        // ViewPager2 keeps its pages in an internal RecyclerView as its first child. Holding on to
        // it lets touches on the wider container be sent to it, so swipes that start outside the
        // pager still turn pages.
        recyclerView = giftViewPager?.getChildAt(0) as RecyclerView?
        viewPagerContainer?.setOnTouchListener { view, event ->
            return@setOnTouchListener dispatchTouchToRecyclerView(view, event)
        }

        remarkTextView?.let { textView ->
            val raw = cardInfo.remark
            // A remark that is null, empty or only whitespace hides the view completely rather
            // than leaving a blank line.
            if (!raw.isNullOrBlank()) {
                textView.visibility = View.VISIBLE
                // Example: a remark holding the literal characters a\nb is shown as "a", a line
                // break, then "b".
                textView.text = replaceEscapedNewlines(raw)
            } else {
                textView.visibility = View.GONE
            }
        }
        // These are the day colours. The night branch below calls setTextColors again and replaces
        // them, because it runs later.
        totalView?.setTextColors(Color.parseColor("#6e2b54"), Color.parseColor("#c03079"))
        totalView?.text = "${cardInfo.total} "

        giftViewPager?.let {
            // Scale follows distance from the centre: position 0 gives 1.0, ±0.5 gives 0.9 and -1
            // gives 0.8; pages at 1 or -1 or beyond stay at minScale.
            it.setPageTransformer { page: View, position: Float ->
                if (kotlin.math.abs(position) < 1) {
                    // Modify the default slide transition to shrink the page as well
                    val scaleFactor = minScale + (1 - kotlin.math.abs(position)) * (maxScale - minScale)
                    page.scaleX = scaleFactor
                    page.scaleY = scaleFactor
                } else {
                    // This page is way off-screen to the left or right.
                    page.scaleX = minScale
                    page.scaleY = minScale
                }
            }
            // Keeps up to three pages on each side laid out, so neighbouring pages stay visible at
            // their reduced scale next to the centred page.
            it.offscreenPageLimit = 3
            it.adapter = adapter.value
            it.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // Shows the name of the reward at the selected position, so the label follows
                    // each swipe.
                    itemNameText?.text = cardInfo.extCardRewards[position].name
                    super.onPageSelected(position)
                }
            })
        }
        // Called after the adapter is attached to the pager, so the pager shows the reward list as
        // soon as it is loaded.
        adapter.value.setExtCardRewards(cardInfo.extCardRewards)

        // 根据是否有额外赠送的道具 调整样式
        if (cardInfo.extCardRewards.isEmpty()) {
            giftViewPager?.visibility = View.GONE
            dividerViewGroup?.visibility = View.GONE
            itemNameText?.visibility = View.GONE
        } else {
            giftViewPager?.visibility = View.VISIBLE
            dividerViewGroup?.visibility = View.VISIBLE
            itemNameText?.visibility = View.VISIBLE
        }

        // 根据是否夜间模式，调整样式
        if (enableNightTheme && ReadBookControl.getInstance().isNightMode) {
            rootView?.setBackgroundResource(R.drawable.fragment_dialog_daily_coins_bundle_gift_bg_dark)
            topMaskView?.visibility = View.INVISIBLE
            totalView?.setTextColors(Color.parseColor("#ea328d"), Color.parseColor("#a92969"))
            totalEndTextView?.setTextColor(Color.parseColor("#deffffff"))
            remarkTextView?.setTextColor(Color.parseColor("#80ffffff"))
            extraTextView?.setTextColor(Color.parseColor("#61ffffff"))
            itemNameText?.setTextColor(Color.parseColor("#deffffff"))
            extraTextView?.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.daily_coins_bundle_ext_gift_icon_dark, 0, 0, 0
            )
            dividerLeftView?.setImageResource(R.drawable.daily_coins_bundle_gift_divider_left_dark)
            dividerRightView?.setImageResource(R.drawable.daily_coins_bundle_gift_divider_right_dark)
            closeButton?.setImageResource(R.drawable.daily_coins_bundle_close_icon_dark)
        }
    }

    /**
     * Only closeButton is registered with this listener, so closeBtn is the only id handled.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.closeBtn -> dismiss()
        }
    }

    /**
     * Returns false when the inner RecyclerView was not found, so the container does not consume
     * the touch.
     */
    private fun dispatchTouchToRecyclerView(view: View?, event: MotionEvent?): Boolean {
        return recyclerView?.dispatchTouchEvent(event) ?: false
    }

    /**
     * 把文本中的 "\\n" 或 "\\r\\n" 转换为真正的换行符 "\n" / "\r\n"
     */
    private fun replaceEscapedNewlines(sourceText: String): String {
        // 先替换 Windows 风格，防止被匹配成 \n
        return sourceText
            .replace("\\r\\n", "\r\n")
            .replace("\\n", "\n")
    }
}

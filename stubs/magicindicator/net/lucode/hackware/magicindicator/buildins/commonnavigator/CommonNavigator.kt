// Stand-in for MagicIndicator's CommonNavigator (net.lucode.hackware.magicindicator, not served
// here), in the modified form this app calls, with init and scroll listeners: a sideways-scrolling
// row of its adapter's titles (ids scroll_view and title_container, from this app's
// res/values/ids_magicindicator.xml), the pager's page shown as selected. It hands the pager's
// scrolling to the scroll listener, which keeps the row in place. Only the members this app calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.tormelin.app.ereader.R
import net.lucode.hackware.magicindicator.abs.IPagerNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView

class CommonNavigator(context: Context) : FrameLayout(context), IPagerNavigator {

    /** Called each time the row has been built anew (a new adapter, or shown in an indicator). */
    fun interface OnInitListener {
        fun onInit()
    }

    /** Called as the pager scrolls: from page position, positionOffset of the way to the next. */
    fun interface OnScrollListener {
        fun onScroll(position: Int, positionOffset: Float)
    }

    private var adapter: CommonNavigatorAdapter? = null
    private var adjustMode = false
    private var selectedIndex = 0
    private var onInitListener: OnInitListener? = null
    private var onScrollListener: OnScrollListener? = null
    private var titleContainer: LinearLayout? = null

    /** true: the titles share the width evenly; false: each is as wide as its text, the row scrolls. */
    fun setAdjustMode(adjustMode: Boolean) {
        this.adjustMode = adjustMode
    }

    fun setAdapter(adapter: CommonNavigatorAdapter) {
        this.adapter = adapter
        init()
    }

    fun setOnInitListener(listener: OnInitListener?) {
        onInitListener = listener
    }

    fun setOnScrollListener(listener: OnScrollListener?) {
        onScrollListener = listener
    }

    override fun onAttachToMagicIndicator() = init()

    private fun init() {
        removeAllViews()
        val adapter = adapter ?: return
        val row = LinearLayout(context).apply { id = R.id.title_container }
        for (i in 0 until adapter.getCount()) {
            val params = if (adjustMode) LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
            else LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            row.addView(adapter.getTitleView(context, i) as View, params)
        }
        val scroll = HorizontalScrollView(context).apply {
            id = R.id.scroll_view
            isHorizontalScrollBarEnabled = false
            isFillViewport = adjustMode
        }
        scroll.addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        titleContainer = row
        showSelected()
        onInitListener?.onInit()
        // Once laid out, the row scrolls to the selected title.
        post { onScrollListener?.onScroll(selectedIndex, 0f) }
    }

    private fun showSelected() {
        val row = titleContainer ?: return
        for (i in 0 until row.childCount) {
            val title = row.getChildAt(i) as IPagerTitleView
            if (i == selectedIndex) title.onSelected(i, row.childCount) else title.onDeselected(i, row.childCount)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        onScrollListener?.onScroll(position, positionOffset)
    }

    override fun onPageSelected(position: Int) {
        selectedIndex = position
        showSelected()
        onScrollListener?.onScroll(position, 0f)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }
}

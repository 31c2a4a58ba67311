/*
 * Feeds a MagicIndicator CommonNavigator with one SimplePagerTitleView per tab. The navigator asks
 * getCount for the number of titles and getTitleView for each one, and each title takes its text
 * from tabs at the same index. darkText picks one of two colour pairs for all titles. A tap
 * reports the view and index to the listener, which may be null or replaced at any time.
 */
package com.tormelin.ereader.ui.adapter

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.LocalBookstoreTabItem
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView

/**
 * The bookstore's tab titles: dark ones on the plain toolbar (darkText), light ones on a page's own
 * colour. A tap on a title goes to the OnTabItemClickListener.
 */
class BookstoreViewPagerIndicatorAdapter(
    private val darkText: Boolean,
    private val tabs: List<LocalBookstoreTabItem>,
) : CommonNavigatorAdapter() {

    private var onTabItemClickListener: OnTabItemClickListener? = null

    fun setOnTabItemClickListener(listener: OnTabItemClickListener?) {
        onTabItemClickListener = listener
    }

    override fun getCount() = tabs.size

    override fun getTitleView(context: Context, index: Int): IPagerTitleView = SimplePagerTitleView(context).apply {
        text = tabs[index].title
        textSize = 16f
        // normalColor is used for titles that are not selected and selectedColor for the current
        // one; both are resolved once, when the view is made.
        normalColor = ContextCompat.getColor(context, if (darkText) R.color.bookstore_tab_dark_normal else R.color.bookstore_tab_light_normal)
        selectedColor = ContextCompat.getColor(context, if (darkText) R.color.bookstore_tab_dark_selected else R.color.bookstore_tab_light_selected)
        // index is captured per title, so the third title always reports 2; with no listener set,
        // the tap does nothing.
        setOnClickListener { onTabItemClickListener?.onTabItemClick(it, index) }
    }

    interface OnTabItemClickListener {
        fun onTabItemClick(view: View?, position: Int)
    }
}

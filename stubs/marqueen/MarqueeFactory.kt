// Stand-in for MarqueeFactory (com.gongwen.marqueen, not served here): holds a MarqueeView's data
// and makes one item view per entry through generateMarqueeItemView.
package com.gongwen.marqueen

import android.content.Context
import android.view.View

abstract class MarqueeFactory<T : View, E>(protected val mContext: Context) {

    private val items = ArrayList<E>()
    private val views = ArrayList<T>()

    internal var marqueeView: MarqueeView<T, E>? = null

    val data: List<E>
        get() = items

    /**
     * One view per entry of data, in the same order.
     */
    val marqueeViews: List<T>
        get() = views

    protected abstract fun generateMarqueeItemView(data: E): T

    /**
     * Makes the views anew (none for null) and shows them in the MarqueeView this factory is set on.
     */
    fun setData(data: List<E>?) {
        items.clear()
        views.clear()
        data?.let { items.addAll(it) }
        items.mapTo(views) { generateMarqueeItemView(it) }
        marqueeView?.refresh()
    }
}

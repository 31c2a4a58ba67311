// Stand-in for BaseRecyclerViewAdapterHelper 2.x's BaseViewHolder (not served here): a row holder
// that finds and caches the row's views by id, sets their text, colour, image, background and
// visibility, and turns taps on registered child views into the adapter's child clicks.
package com.chad.library.adapter.base

import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val views = SparseArray<View>()

    /**
     * The adapter that created this holder; child clicks go to it.
     */
    internal var adapter: BaseQuickAdapter<*, *>? = null

    /**
     * The row's view with this id; null (ask for a nullable T) when the row has none.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View?> getView(@IdRes viewId: Int): T {
        var view = views.get(viewId)
        if (view == null) {
            view = itemView.findViewById(viewId)
            if (view != null) views.put(viewId, view)
        }
        return view as T
    }

    fun setText(@IdRes viewId: Int, value: CharSequence?): BaseViewHolder {
        getView<TextView>(viewId).text = value
        return this
    }

    fun setTextColor(@IdRes viewId: Int, @ColorInt color: Int): BaseViewHolder {
        getView<TextView>(viewId).setTextColor(color)
        return this
    }

    fun setImageResource(@IdRes viewId: Int, @DrawableRes resId: Int): BaseViewHolder {
        getView<ImageView>(viewId).setImageResource(resId)
        return this
    }

    fun setBackgroundRes(@IdRes viewId: Int, @DrawableRes resId: Int): BaseViewHolder {
        getView<View>(viewId).setBackgroundResource(resId)
        return this
    }

    /**
     * visible true shows the view, false makes it GONE.
     */
    fun setGone(@IdRes viewId: Int, visible: Boolean): BaseViewHolder {
        getView<View>(viewId).visibility = if (visible) View.VISIBLE else View.GONE
        return this
    }

    /**
     * Taps on these views reach the adapter's OnItemChildClickListener with this row's position.
     */
    fun addOnClickListener(@IdRes vararg viewIds: Int): BaseViewHolder {
        for (id in viewIds) {
            getView<View?>(id)?.setOnClickListener { v -> adapter?.dispatchChildClick(v, bindingAdapterPosition) }
        }
        return this
    }
}

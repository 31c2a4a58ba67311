// Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served here; the served 3.x has no
// com.chad.library.adapter.base.BaseViewHolder): a RecyclerView.Adapter over a list that inflates
// one layout per row, hands each row and its item to convert, and reports taps on a row and on the
// child views its holder registered. Only the members this app calls.
package com.chad.library.adapter.base

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

abstract class BaseQuickAdapter<T, K : BaseViewHolder> @JvmOverloads constructor(
    @param:LayoutRes private val layoutResId: Int,
    data: List<T>? = null
) : RecyclerView.Adapter<K>() {

    fun interface OnItemClickListener {
        fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    fun interface OnItemChildClickListener {
        fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    /**
     * The items shown, one row each. The list given is kept, not copied, as the library does.
     */
    var data: List<T> = data ?: emptyList()
        private set

    /**
     * The RecyclerView's context, set when the first row is created.
     */
    protected lateinit var mContext: Context

    private var onItemClickListener: OnItemClickListener? = null
    private var onItemChildClickListener: OnItemChildClickListener? = null

    /**
     * Fills the row of holder with item.
     */
    protected abstract fun convert(helper: K, item: T)

    /**
     * A null list shows no rows.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setNewData(data: List<T>?) {
        this.data = data ?: emptyList()
        notifyDataSetChanged()
    }

    /**
     * Null for a position with no item.
     */
    fun getItem(position: Int): T? = data.getOrNull(position)

    override fun getItemCount(): Int = data.size

    /**
     * Rows bound from then on report taps on themselves.
     */
    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    /**
     * Gets taps on the child views a holder registered with addOnClickListener.
     */
    fun setOnItemChildClickListener(listener: OnItemChildClickListener?) {
        onItemChildClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K {
        mContext = parent.context
        val view = LayoutInflater.from(mContext).inflate(layoutResId, parent, false)
        return createBaseViewHolder(view).also { it.adapter = this }
    }

    override fun onBindViewHolder(holder: K, position: Int) {
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener { v ->
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) onItemClickListener?.onItemClick(this, v, pos)
            }
        }
        convert(holder, data[position])
    }

    /**
     * Rows get a plain BaseViewHolder: an adapter typed on a subclass overrides this.
     */
    @Suppress("UNCHECKED_CAST")
    protected open fun createBaseViewHolder(view: View): K = BaseViewHolder(view) as K

    internal fun dispatchChildClick(view: View, position: Int) {
        if (position != RecyclerView.NO_POSITION) {
            onItemChildClickListener?.onItemChildClick(this, view, position)
        }
    }
}

/*
 * Lists payment types, each with an icon and a selected or unselected mark. One position is
 * tracked as selected, and the divider is hidden under the final row.
 */
package com.tormelin.ereader.ui.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.imageloader.loadImage
import com.tormelin.ereader.model.PaymentTypeInfo

class DailyCoinsBundlePaymentListAdapter :
    BaseQuickAdapter<PaymentTypeInfo, BaseViewHolder>(R.layout.daily_coins_bundle_payment_list_item) {

    /**
     * Starts at 0, so the first payment type is marked before any choice is made.
     * setSelectedPosition redraws every row so that the old mark is cleared.
     */
    private var selectedPosition = 0

    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: PaymentTypeInfo) {
        helper.getView<ImageView>(R.id.iconView).loadImage(item.imgUrl)
        // Compared with adapterPosition at bind time, so the mark follows the row's current place
        // in the list.
        if (selectedPosition == helper.adapterPosition) {
            helper.setImageResource(
                R.id.selectView,
                R.drawable.daily_coins_bundle_payment_selected
            )
        } else {
            helper.setImageResource(
                R.id.selectView,
                R.drawable.daily_coins_bundle_payment_unselected
            )
        }
        if (helper.adapterPosition == itemCount - 1) {
            helper.setGone(R.id.dividerView, false)
        } else {
            helper.setGone(R.id.dividerView, true)
        }
    }
}

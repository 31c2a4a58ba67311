package com.tormelin.ereader.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.DailyCoinsBundleItem

/**
 * The bundles on sale; a tap on an item's buy button reaches the item child click listener.
 */
class DailyCoinsBundleListAdapter :
    BaseQuickAdapter<DailyCoinsBundleItem, BaseViewHolder>(R.layout.daily_coins_bundle_list_item) {

    override fun convert(helper: BaseViewHolder, item: DailyCoinsBundleItem) {
        helper.setText(R.id.titleView, item.title)
            .setText(R.id.priceView, item.priceText)
            .setText(R.id.expireTimeView, item.expireTime)
            .setGone(R.id.expireTimeView, !item.expireTime.isNullOrBlank())
            .addOnClickListener(R.id.buyBtn)
    }
}

/*
 * Lists the benefits of a daily coins bundle, one row per benefit, each showing the benefit's
 * title and description; the rows have no click handling of their own.
 */
package com.tormelin.ereader.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.DailyCoinsBundleBenefit

class DailyCoinsBundleBenefitListAdapter :
    BaseQuickAdapter<DailyCoinsBundleBenefit, BaseViewHolder>(R.layout.daily_coins_bundle_benefit_list_item) {

    override fun convert(helper: BaseViewHolder, item: DailyCoinsBundleBenefit) {
        helper.setText(R.id.titleView, item.title)
            .setText(R.id.descView, item.desc)
    }
}

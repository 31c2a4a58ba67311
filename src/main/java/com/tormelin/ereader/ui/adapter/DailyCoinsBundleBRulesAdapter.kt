/*
 * Shows rule entries as a title and a body, turning escaped line breaks in the body into real
 * ones. Any exception while binding is printed, and the row keeps whatever was set before it.
 */
package com.tormelin.ereader.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.DailyCoinsBundleRule

class DailyCoinsBundleBRulesAdapter :
    BaseQuickAdapter<DailyCoinsBundleRule, BaseViewHolder>(R.layout.daily_coins_bundle_b_rule_list_item) {

    /**
     * The escaped CRLF pair is replaced first. Otherwise replacing the escaped newline alone would
     * leave a literal backslash-r in front of each line break.
     */
    fun unescapeNewlines(sourceText: String): String {
        return sourceText.replace("\\r\\n", "\r\n").replace("\\n", "\n")
    }

    override fun convert(helper: BaseViewHolder, item: DailyCoinsBundleRule) {
        try {
            helper.setText(R.id.titleView, item.title)
            helper.setText(R.id.contentView, unescapeNewlines(item.content))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

package com.tormelin.ereader.ui.adapter

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.ExtCardRewards
import com.tormelin.ereader.readerengine.ReadBookControl

/**
 * One page of the gift pager: a card with the gift's name. The card is dark when the adapter
 * allows the night theme and the reader is in night mode.
 */
class GiftViewHolder(
    itemView: View,
    private val adapter: DailyCoinsBundleExtGiftAdapter
) : RecyclerView.ViewHolder(itemView) {

    private val nameView: TextView = itemView.findViewById(R.id.giftNameView)

    /**
     * position is the page's index; pages look alike whatever it is.
     */
    fun bind(item: ExtCardRewards, position: Int) {
        nameView.text = item.name
        val night = adapter.enableNightTheme && ReadBookControl.getInstance().isNightMode()
        nameView.setBackgroundColor(Color.parseColor(if (night) "#3a3a3e" else "#fdeef5"))
        nameView.setTextColor(Color.parseColor(if (night) "#deffffff" else "#6e2b54"))
    }
}

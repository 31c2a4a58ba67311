/*
 * Lists extra card rewards. setExtCardRewards stores the data and redraws every row,
 * onCreateViewHolder inflates a row and passes this adapter to GiftViewHolder, and
 * onBindViewHolder hands bind the reward together with its position.
 */
package com.tormelin.ereader.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.ExtCardRewards

class DailyCoinsBundleExtGiftAdapter(
    val enableNightTheme: Boolean
) : RecyclerView.Adapter<GiftViewHolder>() {

    private var extCardRewards: List<ExtCardRewards> = emptyList()
    /**
     * Taken from the parent in each onCreateViewHolder, so it stays null until the first row is
     * created.
     */
    var context: Context? = null

    fun setExtCardRewards(newData: List<ExtCardRewards>?) {
        // Null input becomes an empty list, so the adapter shows no rows instead of failing.
        extCardRewards = newData ?: emptyList()
        this.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GiftViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.daily_coins_bundle_gift_list_item, parent, false)
        return GiftViewHolder(view, this)
    }

    override fun onBindViewHolder(holder: GiftViewHolder, position: Int) {
        holder.bind(extCardRewards[position], position)
    }

    override fun getItemCount(): Int {
        return extCardRewards.size
    }
}

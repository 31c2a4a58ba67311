/*
 * Pages the banners of an S5 card in a ViewPager2. Each banner gets one page whose image is loaded
 * from its imgUrl. A tap on the image goes, with the holder's current adapter position, to the
 * listener set by setOnItemClickListener. The page count is the list size, so an empty list shows
 * no pages.
 */
package com.tormelin.ereader.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.imageloader.loadImage
import com.tormelin.ereader.model.BookstoreChannelBanner

/**
 * The banners of an S5 card, one page each.
 */
class BookstoreTypeS5Adapter(private val banners: List<BookstoreChannelBanner>) :
    RecyclerView.Adapter<BookstoreTypeS5Adapter.BookstoreIndexTypeS5ViewHolder>() {

    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    /**
     * Returns null instead of throwing for an out-of-range position. RecyclerView.NO_POSITION
     * (-1), which a tap can report while the holder is unbound, is one such case.
     */
    fun getItem(position: Int): BookstoreChannelBanner? = banners.getOrNull(position)

    override fun getItemCount(): Int = banners.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookstoreIndexTypeS5ViewHolder =
        BookstoreIndexTypeS5ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.bookstore_type_s5_page_item, parent, false)
        )

    override fun onBindViewHolder(holder: BookstoreIndexTypeS5ViewHolder, position: Int) {
        holder.bannerView.loadImage(banners[position].imgUrl)
    }

    inner class BookstoreIndexTypeS5ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bannerView: ImageView = itemView.findViewById(R.id.bannerView)

        init {
            bannerView.setOnClickListener {
                // bindingAdapterPosition is read at tap time, not at bind time, so a recycled
                // holder reports the banner it shows now.
                onItemClickListener?.onItemClick(this@BookstoreTypeS5Adapter, it, bindingAdapterPosition)
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(adapter: BookstoreTypeS5Adapter, view: View, position: Int)
    }
}

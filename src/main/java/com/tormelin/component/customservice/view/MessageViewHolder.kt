/*
 * Holds the views of one message-list row and passes a tap on the row to the adapter's click
 * listener.
 */
package com.tormelin.component.customservice.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.component.customservice.R
import com.tormelin.component.customservice.db.CustomServiceDbMsg

/**
 * One thread of the message list; a tap goes to the adapter's click listener.
 */
internal class MessageViewHolder(view: View, adapter: MessageListAdapter) : RecyclerView.ViewHolder(view) {
    val avatar: ImageView = view.findViewById(R.id.avatarView)
    val unreadView: View = view.findViewById(R.id.unreadView)
    val nameView: TextView = view.findViewById(R.id.nameView)
    val contentView: TextView = view.findViewById(R.id.contentView)
    val timeView: TextView = view.findViewById(R.id.timeView)

    /**
     * The position is read when the tap happens, so a recycled holder reports the row it shows
     * now. getOrNull ignores taps while the position is NO_POSITION (-1) or past the end of the
     * list, and a null listener ignores the tap too.
     */
    init {
        view.setOnClickListener {
            adapter.messages.getOrNull(bindingAdapterPosition)?.let { adapter.clickListener?.onMessageClick(it) }
        }
    }
}

internal fun interface MessageClickListener {
    fun onMessageClick(message: CustomServiceDbMsg)
}

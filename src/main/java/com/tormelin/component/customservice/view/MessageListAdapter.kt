/*
 * Binds each conversation entry to a row showing an avatar, a name, an unread marker, a content
 * preview and a formatted time. Rows are inflated from one layout into MessageViewHolder, which
 * also receives this adapter. Assigning messages does not itself notify the RecyclerView.
 */
package com.tormelin.component.customservice.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil3.load
import coil3.request.placeholder
import com.tormelin.component.customservice.R
import com.tormelin.component.customservice.db.CustomServiceDbMsg
import com.tormelin.component.customservice.util.ChatTimeUtils
import java.io.File

internal class MessageListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var clickListener: MessageClickListener? = null
    var messages: ArrayList<CustomServiceDbMsg> = ArrayList()

    override fun getItemCount(): Int {
        return messages.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder is cast to MessageViewHolder, because onCreateViewHolder creates only
        // those.
        val viewHolder = holder as MessageViewHolder
        val msg = messages[position]
        // One thread id loads headUrl with its own placeholder. Other threads choose a placeholder
        // by thread id and load the other party's avatar: toHeadUrl for my messages, headUrl
        // otherwise.
        if (msg.threadId == "112056314") {
            viewHolder.avatar.load(msg.headUrl) {
                placeholder(R.drawable.cdc_cs_avatar_message_assistant)
            }
        } else {
            val placeholder = when (msg.threadId) {
                "37535164" -> {
                    R.drawable.cdc_cs_avatar_xiaoan
                }

                else -> {
                    R.drawable.cdc_cs_default_user_head
                }
            }
            if (msg.beMyMsgType) {
                viewHolder.avatar.load(msg.toHeadUrl) {
                    placeholder(placeholder)
                }
            } else {
                viewHolder.avatar.load(msg.headUrl) {
                    placeholder(placeholder)
                }
            }
        }
        viewHolder.unreadView.visibility = if (msg.hasRead) View.GONE else View.VISIBLE
        // The name follows the same pattern: a fixed string for one thread id, otherwise the other
        // party's nickname.
        if (msg.threadId == "37535164") {
            viewHolder.nameView.text = viewHolder.nameView.context.resources.getString(R.string.cdc_cs_annie)
        } else {
            viewHolder.nameView.text = if (msg.beMyMsgType) msg.toNickname else msg.nickname
        }
        // Preview order: content that names an existing file, or any non-blank picture, shows the
        // picture label; then content, then title, else empty. For example, content "hi" with no
        // picture shows "hi".
        if (msg.msg.content?.let { File(it).exists() } == true || !msg.msg.picture.isNullOrBlank()) {
            viewHolder.contentView.text = viewHolder.contentView.context.resources.getString(R.string.cdc_cs_latest_msg_pic)
        } else if (!msg.msg.content.isNullOrBlank()) {
            viewHolder.contentView.text = msg.msg.content
        } else if (!msg.msg.title.isNullOrBlank()) {
            viewHolder.contentView.text = msg.msg.title
        } else {
            viewHolder.contentView.text = ""
        }
        viewHolder.timeView.text = ChatTimeUtils.formatTime(viewHolder.itemView.context, msg.timestampInMillis)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cdc_cs_message_list_item, parent, false)
        return MessageViewHolder(view, this)
    }
}

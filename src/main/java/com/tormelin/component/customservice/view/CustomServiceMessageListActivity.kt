/*
 * Lists the last message of each thread from the device store and opens a thread's chat when its
 * row is tapped. On creation it pulls once from the server and then reloads the list. It also
 * reloads on every resume and on every messagesChanged post. Each reload reads latestMessages on
 * the IO dispatcher and redraws the whole list.
 */
package com.tormelin.component.customservice.view

import android.graphics.Color
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.component.customservice.CDCustomService
import com.tormelin.component.customservice.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The user's chat threads, newest first; a tap opens the thread's chat.
 */
internal class CustomServiceMessageListActivity : CustomServiceBaseActivity() {

    private val adapter = MessageListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cdc_cs_activity_message_list)
        applySystemBarColors(navigationBarColor = Color.WHITE)
        findViewById<RecyclerView>(R.id.messageListView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@CustomServiceMessageListActivity.adapter
        }
        // The listener gets the tapped row's message and opens the chat for its threadId.
        adapter.clickListener = MessageClickListener { CustomServiceChatActivity.start(this, it.threadId) }
        CDCustomService.messagesChanged.observe(this) { refresh() }
        // The refresh in onResume can run before this pull ends; the refresh after the pull shows
        // what it stored.
        launch {
            CDCustomService.pullMessage()
            refresh()
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        launch {
            adapter.messages = ArrayList(withContext(Dispatchers.IO) { CDCustomService.dbDao.latestMessages() })
            adapter.notifyDataSetChanged()
        }
    }
}

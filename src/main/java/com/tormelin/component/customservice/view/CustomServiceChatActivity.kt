/*
 * Shows one thread's messages and sends new ones. The thread id from the intent also serves as the
 * peer's user id in the view model. Messages are read from the device store on the IO dispatcher
 * into viewModel.messages, and the observer redraws the list and scrolls to the end. A sent
 * message is stored and shown before SendMessageLambda runs. Every messagesChanged post reloads
 * the whole thread.
 */
package com.tormelin.component.customservice.view

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.component.customservice.CDCustomService
import com.tormelin.component.customservice.R
import com.tormelin.component.customservice.db.CustomServiceDbMsg
import com.tormelin.component.customservice.model.CustomServiceUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One thread's messages, and a box to send the service a message.
 */
internal class CustomServiceChatActivity : CustomServiceBaseActivity() {

    private lateinit var viewModel: CustomServiceChatViewModel
    private val adapter = ChatAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cdc_cs_activity_chat)
        applySystemBarColors(navigationBarColor = Color.WHITE)
        // A missing extra becomes an empty thread id, which then loads only rows whose threadId is
        // empty.
        val threadId = intent.getStringExtra(EXTRA_THREAD_ID) ?: ""
        // ViewModelProvider calls this factory only when no view model is kept for this activity.
        // The self user and the peer are therefore fixed at the first creation and survive
        // recreation.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>) =
                CustomServiceChatViewModel(CDCustomService.selfUser, CustomServiceUser(threadId, "", "", "")) as T
        })[CustomServiceChatViewModel::class.java]

        val listView = findViewById<RecyclerView>(R.id.chatListView).apply {
            // stackFromEnd keeps a short list at the bottom of the screen.
            layoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }
            adapter = this@CustomServiceChatActivity.adapter
        }
        viewModel.messages.observe(this) {
            adapter.messages = it
            adapter.notifyDataSetChanged()
            listView.scrollToPosition(it.size - 1)
        }
        val input = findViewById<EditText>(R.id.inputView)
        val sendBtn = findViewById<TextView>(R.id.sendBtn)
        // A null or false state leaves the button enabled, so it starts enabled before the first
        // send.
        viewModel.sendingState.observe(this) { sendBtn.isEnabled = it != true }
        sendBtn.setOnClickListener {
            val text = input.text.toString().trim()
            // Input that is empty after trimming sends nothing and leaves the box untouched.
            if (text.isEmpty()) return@setOnClickListener
            input.setText("")
            viewModel.sendingState.value = true
            // The message is built, written to the store and shown before SendMessageLambda runs,
            // so it is already in the thread whatever the send does.
            launch {
                val message = viewModel.buildMessage(text)
                viewModel.persistMessage(message)
                viewModel.appendMessage(message)
                SendMessageLambda(viewModel)()
            }
        }
        // With this activity as owner, reloads happen only while it is started. LiveData also
        // hands over the last posted value when the activity starts, which causes one extra load.
        CDCustomService.messagesChanged.observe(this) { load(threadId) }
        load(threadId)
    }

    /**
     * Reads the thread on the IO dispatcher and sets a new list on the main thread. The observer
     * therefore gets a fresh list on every load.
     */
    private fun load(threadId: String) {
        launch {
            viewModel.messages.value = ArrayList(withContext(Dispatchers.IO) { CDCustomService.dbDao.threadMessages(threadId) })
        }
    }

    /**
     * Shows each message as a plain TextView with content, else title, else empty text. Own
     * messages are aligned to the end and others to the start, each in its own color.
     */
    private class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var messages: List<CustomServiceDbMsg> = emptyList()

        override fun getItemCount() = messages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            TextView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // setPadding takes pixels, while textSize is in sp.
                setPadding(32, 16, 32, 16)
                textSize = 16f
            }
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val message = messages[position]
            (holder.itemView as TextView).apply {
                text = message.msg.content ?: message.msg.title ?: ""
                gravity = if (message.beMyMsgType) Gravity.END else Gravity.START
                setTextColor(if (message.beMyMsgType) Color.parseColor("#1565C0") else Color.parseColor("#212121"))
            }
        }
    }

    companion object {
        const val EXTRA_THREAD_ID = "threadId"

        /**
         * Puts the thread id under EXTRA_THREAD_ID, the key onCreate reads back.
         */
        fun start(context: Context, threadId: String) =
            context.startActivity(Intent(context, CustomServiceChatActivity::class.java).putExtra(EXTRA_THREAD_ID, threadId))
    }
}

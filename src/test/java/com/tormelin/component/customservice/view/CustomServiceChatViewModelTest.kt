/*
 * Robolectric tests of the chat view model and the message list adapter: a built message carries
 * its time as UTC text and stored messages get consecutive local ids, a thread whose last message
 * is a picture shows a label, and two appends from another thread both stay in the list. JUnit
 * makes a new test instance per method, so each test starts with its own viewModel.
 */
package com.tormelin.component.customservice.view

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.tormelin.component.customservice.R
import com.tormelin.component.customservice.db.CustomServiceDbMsg
import com.tormelin.component.customservice.model.CustomServiceUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.tormelin.component.customservice.util.ChatTimeUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CustomServiceChatViewModelTest {

    private val viewModel = CustomServiceChatViewModel(
        CustomServiceUser("u1", "Reader", "", ""),
        CustomServiceUser("37535164", "Annie", "", ""),
    )

    @Test
    fun aMessageCarriesItsTimeInUtcAndStoredMessagesGetTheirIdsInOrder() {
        val zone = TimeZone.getDefault()
        // Tokyo is nine hours ahead of UTC, so text formatted in local time could not equal the
        // UTC text; the finally block restores the saved zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            val first = viewModel.buildMessage("first")
            val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", ChatTimeUtils.locale()).apply { timeZone = TimeZone.getTimeZone("UTC") }
            assertEquals(utc.format(Date(first.timestampInMillis)), first.timestampStr)

            val second = viewModel.buildMessage("second")
            viewModel.insertMessages(first, second)
            assertTrue(first.localMsgId > 0)
            // Ids follow argument order: if first got 5, second must get 6.
            assertEquals(first.localMsgId + 1, second.localMsgId)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun aThreadWhoseLastMessageIsAPictureShowsThePictureLabel() {
        val message = CustomServiceDbMsg().apply {
            threadId = "1"
            nickname = "Tom"
            msg.picture = "https://localhost/p.png"
        }
        val adapter = MessageListAdapter().apply { messages = arrayListOf(message) }
        val holder = adapter.onCreateViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), 0)
        adapter.onBindViewHolder(holder, 0)
        assertEquals("[Picture]", holder.itemView.findViewById<TextView>(R.id.contentView).text.toString())
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.unreadView).visibility)
    }

    @Test
    fun twoMessagesAppendedOffTheMainThreadAreBothKept() {
        val sender = Thread {
            viewModel.appendMessage(viewModel.buildMessage("first"))
            viewModel.appendMessage(viewModel.buildMessage("second"))
        }
        sender.start()
        sender.join()
        // Idling the main looper runs anything the two appends posted to it before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // Both contents, in order, show that neither append replaced the other.
        assertEquals(listOf("first", "second"), viewModel.messages.value!!.map { it.msg.content })
    }
}

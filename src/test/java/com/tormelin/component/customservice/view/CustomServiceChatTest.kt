package com.tormelin.component.customservice.view

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.component.customservice.CDCustomService
import com.tormelin.component.customservice.R
import com.tormelin.component.httpbiz.CDHttpRequest
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.useStubServer
import com.tormelin.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CustomServiceChatTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = useStubServer()

        const val SERVICE_THREAD = "37535164"
    }

    private fun chat() = Robolectric.buildActivity(
        CustomServiceChatActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), CustomServiceChatActivity::class.java).putExtra("threadId", SERVICE_THREAD)
    ).setup()

    private fun CustomServiceChatActivity.shown() =
        (findViewById<RecyclerView>(R.id.chatListView).adapter!!.itemCount)

    private fun CustomServiceChatActivity.send(text: String) {
        findViewById<EditText>(R.id.inputView).setText(text)
        findViewById<TextView>(R.id.sendBtn).performClick()
    }

    @Test
    fun theListShowsTheServersThreadsAndATapOpensTheThreadsChat() {
        val controller = Robolectric.buildActivity(CustomServiceMessageListActivity::class.java).setup()
        val rows = controller.get().findViewById<RecyclerView>(R.id.messageListView)
        assertTrue(runMainLooperUntil { rows.findViewHolderForAdapterPosition(1) != null })
        val names = (0..1).map { rows.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.nameView).text.toString() }
        // The newest thread first.
        assertEquals(listOf("Message assistant", "Annie (customer service)"), names)

        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(SERVICE_THREAD, shadowOf(controller.get()).nextStartedActivity.getStringExtra("threadId"))
        controller.pause()
    }

    @Test
    fun aSentMessageIsStoredAndTheServiceAnswersWhileAnEmptyOneIsNotSent() {
        val controller = chat()
        val activity = controller.get()
        assertTrue(runMainLooperUntil { activity.shown() == 1 })

        activity.send("   ")
        activity.send("Where are my coins?")
        assertTrue(runMainLooperUntil { activity.shown() == 3 })
        val thread = CDCustomService.dbDao.threadMessages(SERVICE_THREAD)
        assertEquals(listOf(false, true, false), thread.map { it.beMyMsgType })
        assertEquals("Where are my coins?", thread[1].msg.content)
        assertEquals("Thanks for writing! Someone from our team will answer within a day.", thread[2].msg.content)
        assertTrue(activity.findViewById<TextView>(R.id.sendBtn).isEnabled)
        controller.pause()
    }

    @Test
    fun withoutTheServerTheErrorShowsAndTheSendButtonComesBack() {
        val controller = chat()
        val activity = controller.get()
        // Nothing listens on port 9 of this machine.
        CDHttpRequest.init("http://127.0.0.1:9/", false)
        activity.send("Hello?")
        assertTrue(runMainLooperUntil { ShadowToast.getLatestToast() != null })
        assertTrue(runMainLooperUntil { activity.findViewById<TextView>(R.id.sendBtn).isEnabled })
        controller.pause()
    }

    @Test
    fun newMessagesAreAskedForOnlyWhileTheChatIsInFront() {
        val controller = chat()
        val pulls = { StubServer.requestedPaths.count { it.endsWith("customService/pull") } }
        assertTrue(runMainLooperUntil { pulls() > 0 })

        controller.pause()
        runMainLooperUntil(500) { false }
        val whilePaused = pulls()
        runMainLooperUntil(4000) { false }
        assertEquals(whilePaused, pulls())

        controller.resume()
        assertTrue(runMainLooperUntil { pulls() > whilePaused })
        controller.pause()
    }
}

package com.tormelin.component.customservice

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.tormelin.component.core.CDComponent
import com.tormelin.component.customservice.db.CustomServiceDao
import com.tormelin.component.customservice.db.CustomServiceDbMsg
import com.tormelin.component.customservice.model.CustomServiceUser
import com.tormelin.component.customservice.view.CustomServiceMessageListActivity
import com.tormelin.component.httpbiz.CDHttpRequest
import com.tormelin.ereader.core.business.http.ReaderHttpRequest
import com.tormelin.ereader.core.business.http.RequestResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The customer-service chat: the messages on the device, the server, and listening for new
 * messages while a chat screen is in front.
 */
object CDCustomService {

    private const val POLL_MILLIS = 3000L

    private var store: CustomServiceDao? = null

    /** The store of the component's context: a new one when the component is set up again. */
    val dbDao: CustomServiceDao
        @Synchronized get() = store?.takeIf { it.context === CDComponent.context }
            ?: CustomServiceDao(CDComponent.context).also { store?.close(); store = it }

    val customServiceRepository = CustomServiceRepository()

    /** Posted after messages from the server were stored. */
    val messagesChanged = MutableLiveData<Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var listening: Job? = null

    /** The signed-in user, as the app handed it to the components. */
    val selfUser get() = CDComponent.configs.run { CustomServiceUser(userId.ifEmpty { guid }, userNickname, userHeadUrl, userHeadFrameUrl) }

    fun startMessageList(context: Context) =
        context.startActivity(Intent(context, CustomServiceMessageListActivity::class.java))

    @Synchronized
    fun startListeningNewMessage() {
        if (listening?.isActive == true) return
        listening = scope.launch {
            while (isActive) {
                pullMessage()
                delay(POLL_MILLIS)
            }
        }
    }

    @Synchronized
    fun stopListeningNewMessage() {
        listening?.cancel()
        listening = null
    }

    /**
     * Stores the server's messages of the user's threads; the user's own come back as sent.
     */
    suspend fun pullMessage() {
        val self = selfUser
        val result = customServiceRepository.pull(self.userId)
        val messages = (result as? RequestResult.Success)?.value ?: return
        if (messages.isEmpty()) return
        dbDao.upsertMessage(*messages.map { it.toDbMsg(self.userId) }.toTypedArray())
        // Set on the main thread rather than with postValue: a post the host dropped (Robolectric
        // clears the main looper between runs) would otherwise hold back every later one.
        mainHandler.post { messagesChanged.value = Unit }
    }

    private fun CustomServiceServerMsg.toDbMsg(selfId: String) = CustomServiceDbMsg().also {
        it.serverMsgId = id
        it.threadId = threadId
        it.uid = fromUid
        it.nickname = fromNickname
        it.headUrl = fromHeadUrl
        it.toUid = toUid
        it.timestampInMillis = time
        it.beMyMsgType = fromUid == selfId
        it.hasRead = it.beMyMsgType
        it.sendSuccess = true
        it.msg.content = content
        it.msg.picture = picture
    }
}

class CustomServiceRepository {

    private val api get() = CDHttpRequest.create(CustomServiceApiService::class.java)

    /**
     * Sends the user's messages the server does not have yet to the service.
     */
    suspend fun customerAnnie(): RequestResult<*> {
        val unsynced = CDCustomService.dbDao.unsyncedMessages()
        val body = mapOf(
            "uid" to CDCustomService.selfUser.userId,
            "messages" to unsynced.map { mapOf("threadId" to it.threadId, "content" to it.msg.content, "time" to it.timestampInMillis) },
        )
        val result = ReaderHttpRequest.httpExecute { api.send(ReaderHttpRequest.jsonBody(body)) }
        if (result is RequestResult.Success) CDCustomService.dbDao.markSynced(unsynced.map { it.localMsgId })
        return result
    }

    suspend fun pull(uid: String) = ReaderHttpRequest.httpExecute { api.pull(ReaderHttpRequest.jsonBody(mapOf("uid" to uid))) }
}

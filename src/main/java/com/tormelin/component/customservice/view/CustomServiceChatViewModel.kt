/*
 * Holds the chat page's local state: LiveData for the message list, loading, sending and error
 * text, plus a private SharedPreferences cache. buildMessage turns outgoing text into a message,
 * and persistMessage stores it, one write at a time under sendLock on the IO dispatcher.
 * appendMessage shows it by posting the list change to the main thread. Each LiveData is created
 * on first access.
 */
package com.tormelin.component.customservice.view

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.tormelin.ereader.core.base.BaseViewModel
import com.tormelin.component.core.CDComponent
import com.tormelin.component.customservice.CDCustomService
import com.tormelin.component.customservice.db.CustomServiceDbMsg
import com.tormelin.component.customservice.model.CustomServiceUser
import com.tormelin.component.customservice.util.ChatTimeUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 负责聊天页本地状态维护的 ViewModel。
 */
internal class CustomServiceChatViewModel(
    val selfUser: CustomServiceUser,
    val peerUser: CustomServiceUser,
) : BaseViewModel() {

    companion object {
        const val INITIAL_INDEX = 0
    }

    var pageSize = 20
    val messages by lazy { createMessagesLiveData() }
    val loadingState by lazy { createLoadingLiveData() }
    val sendingState by lazy { createSendingLiveData() }
    val errorMessage by lazy { createErrorLiveData() }
    /**
     * Built under a lock on first use, so concurrent first reads share one instance.
     */
    val cachePreferences by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { openCachePreferences() }
    /**
     * Held around each insert in persistMessage, so only one database write from this ViewModel
     * runs at a time.
     */
    val sendLock = Mutex()

    private fun createMessagesLiveData() = MutableLiveData<ArrayList<CustomServiceDbMsg>>()

    private fun createErrorLiveData() = MutableLiveData<String>()

    private fun createLoadingLiveData() = MutableLiveData<Boolean>()

    private fun createSendingLiveData() = MutableLiveData<Boolean>()

    /**
     * Adds to the current list on the main thread, so this can run off it: each append sees the
     * list that the one before it left.
     */
    fun appendMessage(msg: CustomServiceDbMsg) {
        Handler(Looper.getMainLooper()).post {
            // Changes the existing list in place, then reassigns it, so observers are notified
            // even though the reference is unchanged.
            val current = messages.value ?: ArrayList()
            current.add(msg)
            messages.value = current
        }
    }

    fun openCachePreferences(): SharedPreferences {
        return CDComponent.context.getSharedPreferences("cdc_cs_cache", Context.MODE_PRIVATE)
    }

    /**
     * 批量入库，并把返回的行 ID 回填为各条消息的本地 ID。
     */
    fun insertMessages(vararg msgs: CustomServiceDbMsg) {
        // Empty input skips the database call.
        if (msgs.isNotEmpty()) {
            val ids = CDCustomService.dbDao.upsertMessage(*msgs)
            // Row IDs map to messages by position: ids [41, 42] give msgs[0] id 41 and msgs[1] id
            // 42. An id with no matching message throws inside runCatching and is ignored.
            if (ids != null && ids.isNotEmpty()) {
                for (i in ids.indices) {
                    val id = ids[i]
                    runCatching { msgs[i].localMsgId = id }
                }
            }
        }
    }

    /**
     * Builds an outgoing message from selfUser to peerUser, filed under the peer's id and already
     * marked as read, sent and mine.
     */
    fun buildMessage(msgContent: String): CustomServiceDbMsg {
        val message = CustomServiceDbMsg()
        message.threadId = peerUser.userId
        message.uid = selfUser.userId
        message.nickname = selfUser.nickname
        message.headUrl = selfUser.headUrl
        message.headFrameUrl = selfUser.headFrameUrl
        message.toUid = peerUser.userId
        message.toNickname = peerUser.nickname
        message.toHeadUrl = peerUser.headUrl
        message.toHeadFrameUrl = peerUser.headFrameUrl
        message.hasRead = true
        message.beMyMsgType = true
        message.sendSuccess = true
        message.showTime = false
        message.timestampInMillis = System.currentTimeMillis()
        // Formats the same instant in UTC with the chat locale, so 0 ms gives 1970-01-01 00:00:00.
        // A formatting failure is printed and the field is left empty.
        message.timestampStr = try {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", ChatTimeUtils.locale())
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.format(Date(message.timestampInMillis))
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        message.msg.msgType = 99999
        message.msg.content = msgContent
        return message
    }

    /**
     * The lock is taken before switching to IO, so concurrent callers queue instead of inserting
     * in parallel.
     */
    suspend fun persistMessage(msg: CustomServiceDbMsg) {
        sendLock.withLock {
            withContext(Dispatchers.IO) {
                insertMessages(msg)
            }
        }
    }
}

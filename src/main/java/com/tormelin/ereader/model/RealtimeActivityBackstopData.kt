package com.tormelin.ereader.model

import com.tormelin.ereader.push.base.PushMessage
import java.io.Serializable

/**
 * An activity notice the server sends while the app runs, in case the push did not arrive.
 */
data class RealtimeActivityBackstopData(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val action: String = "",
    val imgUrl: String = "",
    val buttonText: String = "",
) : Serializable {
    fun toPushMessage() = PushMessage(id, title, content, action, imgUrl, buttonText, isLocal = true)
}

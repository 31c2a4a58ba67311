package com.tormelin.ereader.push.base

import java.io.Serializable

/**
 * A message to show as a notification; action is the deep link opened on tap.
 */
data class PushMessage(
    val id: String = "",
    val title: String = "",
    val content: String = "",
    val action: String = "",
    val imgUrl: String = "",
    val buttonText: String = "",
    val isLocal: Boolean = false,
) : Serializable

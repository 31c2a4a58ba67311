package com.tormelin.ereader.model

import java.io.Serializable

/**
 * The page the app opens at start when the server names one.
 */
data class DefaultDeepLinkInfo(
    val deepLink: String = "",
) : Serializable

/*
 * An update offer: the version code, whether the update is forced, and the dialog's title and
 * text.
 */
package com.tormelin.ereader.model

import java.io.Serializable

data class AppUpdateRule(
    val versionCode: Int = 0,
    val forceUpdate: Boolean = false,
    val title: String = "",
    val content: String = "",
) : Serializable

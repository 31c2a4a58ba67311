/*
 * Reading backgrounds, each an id and an image URL; the list itself may be null.
 */
package com.tormelin.ereader.model

import java.io.Serializable

data class ReadBackgroundListPage(
    val backgroundList: List<ReadBackground>? = null,
) : Serializable

data class ReadBackground(
    val id: String = "",
    val imgUrl: String = "",
) : Serializable

package com.tormelin.ereader.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One rule of the daily coins bundle page. The server may write line breaks in content as the
 * literal text "\n".
 */
data class DailyCoinsBundleRule(
    @SerializedName("Title")
    val title: String = "",
    @SerializedName("Content")
    val content: String = "",
) : Serializable

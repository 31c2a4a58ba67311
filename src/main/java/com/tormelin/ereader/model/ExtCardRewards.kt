package com.tormelin.ereader.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * An extra reward that comes with a coins bundle card.
 */
data class ExtCardRewards(
    @SerializedName("Name")
    val name: String = "",
) : Serializable

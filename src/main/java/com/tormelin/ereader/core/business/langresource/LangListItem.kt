/*
 * A serializable language entry whose JSON keys map to an id and a display name.
 */
package com.tormelin.ereader.core.business.langresource

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class LangListItem(
    @SerializedName("LangId")
    val langId: Int = 0,
    @SerializedName("LangName")
    val langName: String = "",
) : Serializable

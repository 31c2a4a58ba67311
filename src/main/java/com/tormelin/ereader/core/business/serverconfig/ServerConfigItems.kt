/*
 * Serializable config entries; only GoogleOrderReport has fields, read from the JSON keys enable
 * and url, which default to off and empty.
 */
package com.tormelin.ereader.core.business.serverconfig

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ApiNetworkTrace : Serializable

class WebViewCacheConfig : Serializable

data class GoogleOrderReport(
    @SerializedName("enable")
    val enable: Boolean = false,
    @SerializedName("url")
    val url: String = "",
) : Serializable

class APMConfig : Serializable

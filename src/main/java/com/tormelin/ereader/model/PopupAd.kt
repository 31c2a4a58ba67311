package com.tormelin.ereader.model

import java.io.Serializable

/**
 * A popup ad; type 0 shows at most once per id.
 */
data class PopupAd(
    val id: String = "",
    val type: Int = 0,
    val imgUrl: String = "",
) : Serializable

data class PopupAdPage(
    /** A deep link that, when set, replaces the popup. */
    val chargeNdaction: String? = null,
    val adList: List<PopupAd>? = null,
) : Serializable

package com.tormelin.ereader.core.business.user

import java.io.Serializable

data class User(
    val userId: String = "",
    val account: String = "",
    val nickname: String = "",
    val headImgUrl: String = "",
    val headFrameUrl: String = "",
    /** The bound email; "" when none. */
    val email: String = "",
    /** Whether ads for this user wait for Google UMP consent. */
    val hasUmp: Boolean = false,
    /** 1 shows the change-language tip in the user centre. */
    val showChangeLanguage: Int = 0,
) : Serializable

package com.tormelin.ereader.core.business.user

import java.io.Serializable

data class UserMyInfo(
    val inviteFriendsLink: String? = null,
    var showNewTip: Boolean = false,
) : Serializable

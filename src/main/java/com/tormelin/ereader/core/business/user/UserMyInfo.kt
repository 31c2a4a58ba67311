/*
 * The user's coins, bonus, invite link and new-tip flag; only showNewTip can change.
 */
package com.tormelin.ereader.core.business.user

import java.io.Serializable

data class UserMyInfo(
    val inviteFriendsLink: String? = null,
    var showNewTip: Boolean = false,
    val coins: Int = 0,
    val bonus: Int = 0,
) : Serializable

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
    /** The user's default page; 2 makes the bookstore ask for its tabs again when first shown. */
    val defaultPage: Int = 1,
    /** Whether the bookstore shows its welfare entry, with a red dot and a title. */
    val bookstoreWelfareShow: Boolean = false,
    val bookstoreWelfareRedPoint: Boolean = false,
    val bookstoreWelfareTitle: String? = null,
    /** Whether the user signed in today; until then the welfare entry plays its animation. */
    val hasSignIn: Boolean = false,
    val bonusLinkConfig: BonusLinkConfig = BonusLinkConfig(),
) : Serializable

/**
 * Where the user's bonus entries lead; bookstoreActionBonus is the bookstore's welfare entry.
 */
data class BonusLinkConfig(
    val bookstoreActionBonus: String? = null,
) : Serializable

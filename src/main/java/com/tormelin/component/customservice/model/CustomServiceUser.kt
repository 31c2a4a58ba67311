/*
 * An immutable chat participant: its id, display name and avatar addresses.
 */
package com.tormelin.component.customservice.model

data class CustomServiceUser(
    val userId: String,
    val nickname: String,
    val headUrl: String,
    val headFrameUrl: String,
)

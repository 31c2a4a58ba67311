package com.tormelin.ereader.model

import java.io.Serializable

/**
 * Whether the app asks for a rating: hasAppEvaluate when it wants one, isShow when it may ask now.
 */
data class AppRatingPage(
    val hasAppEvaluate: Boolean = false,
    val isShow: Boolean = false,
) : Serializable

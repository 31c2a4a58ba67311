package com.tormelin.ereader.core.kt

import android.content.res.Resources
import kotlin.math.roundToInt

/**
 * This many dp in pixels, at the screen's density.
 */
val Int.dp: Int
    @JvmName("dpToPx") get() = getDp()

/**
 * This many dp in pixels, at the screen's density.
 */
fun Int.getDp(): Int = (this * Resources.getSystem().displayMetrics.density).roundToInt()

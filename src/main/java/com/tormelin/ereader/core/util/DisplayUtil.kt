package com.tormelin.ereader.core.util

import android.content.Context
import kotlin.math.roundToInt

object DisplayUtil {

    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels
}

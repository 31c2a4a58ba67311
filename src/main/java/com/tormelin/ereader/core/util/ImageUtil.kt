package com.tormelin.ereader.core.util

import android.graphics.drawable.GradientDrawable

object ImageUtil {

    /**
     * A rectangle with corners of radius pixels, shading from startColor at the top to endColor at
     * the bottom.
     */
    fun createGradientDrawable(startColor: Int, endColor: Int, radius: Int): GradientDrawable {
        return GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(startColor, endColor)).apply {
            cornerRadius = radius.toFloat()
        }
    }
}

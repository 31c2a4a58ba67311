package com.tormelin.ereader.core.imageloader

import android.widget.ImageView
import androidx.annotation.DrawableRes
import coil3.load
import coil3.request.error
import coil3.request.placeholder

/**
 * Shows the image at url through coil's shared loader. A new call on the same view cancels the
 * one before, so a recycled row never gets an earlier row's image; a null url clears the view,
 * or shows defId when one is given (also while loading and when loading fails).
 */
fun ImageView.loadImage(url: String?, @DrawableRes defId: Int = 0) {
    load(url) {
        if (defId != 0) {
            placeholder(defId)
            error(defId)
        }
    }
}

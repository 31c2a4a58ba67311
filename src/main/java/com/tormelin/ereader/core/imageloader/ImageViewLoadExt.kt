package com.tormelin.ereader.core.imageloader

import android.widget.ImageView
import coil3.load

/**
 * Shows the image at url through coil's shared loader. A new call on the same view cancels the
 * one before, so a recycled row never gets an earlier row's image; a null url clears the view.
 */
fun ImageView.loadImage(url: String?) {
    load(url)
}

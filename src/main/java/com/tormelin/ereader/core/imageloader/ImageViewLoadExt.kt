package com.tormelin.ereader.core.imageloader

import android.widget.ImageView
import androidx.annotation.DrawableRes
import coil3.load
import coil3.request.CachePolicy
import coil3.request.crossfade
import coil3.request.error
import coil3.request.placeholder
import coil3.request.transformations
import coil3.transform.CircleCropTransformation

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

/**
 * loadImage with the request's options: the size to load in pixels (0 and 0: the view's size), a
 * centre crop, a circle crop, a cross-fade from the placeholder, and whether the caches are used.
 */
fun ImageView.loadImage(
    url: String?,
    @DrawableRes defId: Int,
    width: Int,
    height: Int,
    centerCrop: Boolean,
    circleCrop: Boolean,
    crossfade: Boolean,
    useCache: Boolean,
) {
    if (centerCrop) scaleType = ImageView.ScaleType.CENTER_CROP
    load(url) {
        if (defId != 0) {
            placeholder(defId)
            error(defId)
        }
        if (width > 0 && height > 0) size(width, height)
        if (circleCrop) transformations(CircleCropTransformation())
        crossfade(crossfade)
        if (!useCache) {
            memoryCachePolicy(CachePolicy.DISABLED)
            diskCachePolicy(CachePolicy.DISABLED)
        }
    }
}

package com.tormelin.ereader.core.imageloader

import android.content.Context
import android.graphics.drawable.Drawable
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.asDrawable
import coil3.imageLoader
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.util.DebugLogger

/**
 * Loads images through coil's shared loader.
 */
object CDImageLoader {

    /**
     * Sets up the shared loader; a later call leaves the first set-up in place.
     */
    fun init(context: Context, enableLog: Boolean) {
        val appContext = context.applicationContext
        SingletonImageLoader.setSafe {
            ImageLoader.Builder(appContext)
                .apply { if (enableLog) logger(DebugLogger()) }
                .build()
        }
    }

    fun trimMemory(context: Context, clearMemory: Boolean, clearDisk: Boolean) {
        if (clearMemory) context.imageLoader.memoryCache?.clear()
        if (clearDisk) context.imageLoader.diskCache?.clear()
    }

    suspend fun loadDrawable(context: Context, url: String, sizeWidth: Int, sizeHeight: Int): Drawable? {
        val request = ImageRequest.Builder(context).data(url).size(sizeWidth, sizeHeight).build()
        return context.imageLoader.execute(request).image?.asDrawable(context.resources)
    }

    /**
     * Fetches url; with saveCache the image is kept in the disk cache for a later show.
     * Returns the image, or null when it could not be loaded.
     */
    suspend fun loadImage(context: Context, url: String, saveCache: Boolean): Any? {
        val request = ImageRequest.Builder(context)
            .data(url)
            .diskCachePolicy(if (saveCache) CachePolicy.ENABLED else CachePolicy.READ_ONLY)
            .build()
        return context.imageLoader.execute(request).image
    }
}

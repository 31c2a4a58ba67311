package com.tormelin.ereader.core.util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.provider.Settings
import android.util.DisplayMetrics

/**
 * The device's display and screen settings as the reader needs them.
 */
object SystemUtil {

    /**
     * The activity's display metrics: its size in pixels and its density.
     */
    fun getDisplayConfig(activity: Activity): DisplayMetrics =
        DisplayMetrics().apply { setTo(activity.resources.displayMetrics) }

    /**
     * The system's own screen-off timeout in ms (0 when unknown): after the app stops keeping the
     * screen on, the screen still stays on this long.
     */
    fun getTimeOffset(context: Context): Long =
        runCatching { Settings.System.getLong(context.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT) }
            .getOrDefault(0L)

    fun isPortrait(context: Context): Boolean =
        context.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
}

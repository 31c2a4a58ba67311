package com.tormelin.ereader.util

import android.content.Context

object AppBizUtils {

    /**
     * The version line, e.g. "Version 1.0.0" from a "%s" format string.
     */
    fun formatVersion(context: Context, formatResId: Int, versionName: String): String =
        context.getString(formatResId, versionName)
}

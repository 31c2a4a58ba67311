package com.tormelin.ereader.util

import android.app.Activity
import android.content.Intent
import android.net.Uri

object ActivityStartManager {

    /**
     * Opens url in another app (the browser, or the app its scheme names).
     */
    fun openExternalWeb(activity: Activity, url: String, newTask: Boolean, ignoreError: Boolean) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            activity.startActivity(intent)
        } catch (e: Exception) {
            if (!ignoreError) throw e
        }
    }
}

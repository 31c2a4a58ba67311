/*
 * Creates the app's default notification channel and reports whether the user allows notifications
 * for the app.
 */
package com.tormelin.ereader.core.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.tormelin.app.ereader.R

object NotificationUtil {

    const val CHANNEL_DEFAULT = "default"

    fun initChannels(context: Context) {
        // Notification channels exist only from Android O on, so before that there is nothing to
        // create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // The channel name is read from resources at call time; creating a channel with an
        // existing id again only updates its name.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_DEFAULT,
                context.getString(R.string.notification_channel_default),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
    }

    /**
     * Checks the app-wide switch only; the state of a single channel is not looked at.
     */
    fun areNotificationsEnabled(context: Context) =
        NotificationManagerCompat.from(context).areNotificationsEnabled()
}

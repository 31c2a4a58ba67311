/*
 * Shows a push message as a notification. The one-argument handlePushMessage passes the running
 * application to the other, which returns early when notifications are off and otherwise builds
 * the notification with launchIntent as its tap action.
 */
package com.tormelin.ereader.util

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.tormelin.app.ereader.R
import com.tormelin.ereader.ReaderApplication
import com.tormelin.ereader.core.business.CDApplication
import com.tormelin.ereader.core.util.NotificationUtil
import com.tormelin.ereader.push.base.PushMessage

/**
 * Shows push messages as notifications that open the app with the message's action.
 */
object PushMessageHandlerUtil {

    fun handlePushMessage(pushMessage: PushMessage) {
        handlePushMessage(CDApplication.getApplication() as ReaderApplication, pushMessage)
    }

    fun handlePushMessage(application: ReaderApplication, pushMessage: PushMessage) {
        if (!NotificationUtil.areNotificationsEnabled(application)) return
        val notification = NotificationCompat.Builder(application, NotificationUtil.CHANNEL_DEFAULT)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(pushMessage.title)
            .setContentText(pushMessage.content)
            .setAutoCancel(true)
            .setContentIntent(launchIntent(application, pushMessage))
            .build()
        // The notification id is the message id's hash, so a message with the same id replaces the
        // one already shown.
        NotificationManagerCompat.from(application).notify(pushMessage.id.hashCode(), notification)
    }

    private fun launchIntent(context: Context, pushMessage: PushMessage): PendingIntent? {
        // With no launch intent for this package, null is returned and tapping the notification
        // opens nothing.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        intent.putExtra("action", pushMessage.action)
        // The request code is the same hash, so with FLAG_UPDATE_CURRENT a repeated message reuses
        // its PendingIntent and takes the new action extra.
        return PendingIntent.getActivity(
            context, pushMessage.id.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}

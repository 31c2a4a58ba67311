package com.tormelin.ereader.util

import android.content.Context
import android.util.Log
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.ereader.core.business.serverconfig.ServerConfigManager

object AppBizUtils {

    /**
     * The version line, e.g. "Version 1.0.0" from a "%s" format string.
     */
    fun formatVersion(context: Context, formatResId: Int, versionName: String): String =
        context.getString(formatResId, versionName)

    /**
     * The string resource formatResId filled with value, e.g. "%s days" with "3" gives "3 days".
     */
    fun formatString(context: Context, formatResId: Int, value: String): String =
        context.getString(formatResId, value)

    fun termsOfServiceUrl() = ServerConfigManager.serverConfig.termsOfServiceUrl

    fun privacyPolicyUrl() = ServerConfigManager.serverConfig.privacyPolicyUrl

    fun autoRenewalAgreementUrl() = ServerConfigManager.serverConfig.autoRenewalAgreementUrl

    /**
     * An expiry tip from a format with one number, e.g. "%1$d days" with 3 gives "3 days".
     */
    fun formatExpireTip(context: Context, formatResId: Int, days: Int): String =
        context.getString(formatResId, days)

    private var mainActivityOpened = false

    /** Remembers that the main screen has been opened in this process. */
    fun setMainActivityOpened() {
        mainActivityOpened = true
    }

    fun isMainActivityOpen() = mainActivityOpened

    /** An error the app got over, written to the log. */
    fun reportError(e: Throwable) {
        Log.e("AppBizUtils", "error", e)
    }

    /**
     * Posted when a screen put a book on the user's shelf or the reader kept the chapter a book was
     * left at; the bookshelf tab loads again.
     */
    const val EVENT_BOOKSHELF_CHANGED = "bookshelfChanged"

    fun onBookshelfAdded() {
        LiveEventBus.get<Unit>(EVENT_BOOKSHELF_CHANGED).post(Unit)
    }
}

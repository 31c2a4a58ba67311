/*
 * Formats message times and builds contexts in a chosen language. formatTime shows the time of day
 * when the timestamp falls on today's date, and the date otherwise; both use the given context's
 * format.
 */
package com.tormelin.component.customservice.util

import android.content.Context
import android.content.res.Configuration
import android.text.format.DateFormat
import android.text.format.DateUtils
import java.util.Date
import java.util.Locale

object ChatTimeUtils {

    /** The chat's language: the device's. */
    fun locale(): Locale = Locale.getDefault()

    /**
     * The locale is set on a copy of the current configuration, so the original context is left
     * unchanged; only the returned context uses the locale.
     */
    fun wrapContext(context: Context, locale: Locale): Context =
        context.createConfigurationContext(Configuration(context.resources.configuration).apply { setLocale(locale) })

    /** The time of day for today's messages, else the date. */
    fun formatTime(context: Context, timeInMillis: Long): String =
        if (DateUtils.isToday(timeInMillis)) DateFormat.getTimeFormat(context).format(Date(timeInMillis))
        else DateFormat.getDateFormat(context).format(Date(timeInMillis))
}

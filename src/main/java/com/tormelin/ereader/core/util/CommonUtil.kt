/*
 * Keeps the application context; reading context before init throws.
 */
package com.tormelin.ereader.core.util

import android.content.Context

object CommonUtil {

    lateinit var context: Context
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
    }
}

/*
 * Passes verbose messages straight to Android's Log under the caller's tag.
 */
package com.tormelin.ereader.core.util

import android.util.Log

object LogEx {

    fun v(tag: String, message: String) {
        Log.v(tag, message)
    }
}

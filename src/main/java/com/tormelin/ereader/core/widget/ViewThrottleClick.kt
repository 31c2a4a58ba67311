package com.tormelin.ereader.core.widget

import android.os.SystemClock
import android.view.View

/** Taps closer together than this to the last one handled are dropped. */
private const val THROTTLE_CLICK_MILLIS = 500L

/**
 * Sets a click listener that ignores repeated taps within [THROTTLE_CLICK_MILLIS].
 */
fun View.throttleClick(onClick: (View) -> Unit) {
    var lastClickTime = 0L
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime == 0L || now - lastClickTime >= THROTTLE_CLICK_MILLIS) {
            lastClickTime = now
            onClick(view)
        }
    }
}

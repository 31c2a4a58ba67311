package com.tormelin.ereader.util

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.tormelin.ereader.core.business.serverconfig.ServerConfigManager
import kotlin.math.min

/**
 * The pause of the reader's watch-ad task after an ad: for ServerConfig.watchAdFreezeTime seconds
 * the task is frozen, and the listener hears the share of the freeze still to run, from 1 down to 0.
 */
class WatchAdTaskFreezeManager {

    private val handler = Handler(Looper.getMainLooper())
    private var listener: ((Float) -> Unit)? = null
    private var freezeMillis = 0L
    private var freezeEndMillis = 0L

    private val tick = object : Runnable {
        override fun run() {
            val left = (freezeEndMillis - SystemClock.uptimeMillis()).coerceAtLeast(0L)
            listener?.invoke(if (freezeMillis > 0) left.toFloat() / freezeMillis else 0f)
            if (left > 0) handler.postDelayed(this, min(TICK_MILLIS, left))
        }
    }

    fun setFreezePercentListener(listener: (Float) -> Unit) {
        this.listener = listener
    }

    fun freeze() {
        freezeMillis = ServerConfigManager.serverConfig.watchAdFreezeTime * 1000L
        freezeEndMillis = SystemClock.uptimeMillis() + freezeMillis
        handler.removeCallbacks(tick)
        tick.run()
    }

    fun isFreezing() = SystemClock.uptimeMillis() < freezeEndMillis

    fun release() {
        handler.removeCallbacks(tick)
        listener = null
    }

    private companion object {
        const val TICK_MILLIS = 1000L
    }
}

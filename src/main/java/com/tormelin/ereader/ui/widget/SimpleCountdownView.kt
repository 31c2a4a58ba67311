package com.tormelin.ereader.ui.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.Locale

/**
 * Shows the seconds left as HH:MM:SS. start ticks once a second and calls the listener when it
 * reaches 0; stop halts the ticking and keeps the text. Times are in seconds.
 */
class SimpleCountdownView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    interface OnCountdownListener {
        fun onCountdownEnd()
    }

    private val tickHandler = Handler(Looper.getMainLooper())
    private val tick = Runnable { onTick() }
    private var listener: OnCountdownListener? = null
    private var endAtMillis = 0L
    private var autoRelease = true

    /**
     * With autoRelease (the default) the ticking stops when the view leaves the window.
     */
    fun setAutoRelease(autoRelease: Boolean) {
        this.autoRelease = autoRelease
    }

    fun setOnCountdownListener(listener: OnCountdownListener?) {
        this.listener = listener
    }

    fun setCountdownText(seconds: Long) {
        val left = seconds.coerceAtLeast(0)
        text = String.format(Locale.US, "%02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60)
    }

    fun start(seconds: Long) {
        stop()
        endAtMillis = SystemClock.elapsedRealtime() + seconds * 1000
        onTick()
    }

    fun stop() {
        tickHandler.removeCallbacks(tick)
    }

    override fun onDetachedFromWindow() {
        if (autoRelease) stop()
        super.onDetachedFromWindow()
    }

    /**
     * The time left is read from the end time, so a late tick does not make the countdown drift.
     */
    private fun onTick() {
        val leftMillis = endAtMillis - SystemClock.elapsedRealtime()
        val left = (leftMillis + 999) / 1000
        setCountdownText(left)
        if (left <= 0) {
            listener?.onCountdownEnd()
        } else {
            tickHandler.postDelayed(tick, leftMillis - (left - 1) * 1000)
        }
    }
}

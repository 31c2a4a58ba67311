/*
 * Inflates the long-press layout and forwards taps on its copy button to the listener passed to
 * setListener; until one is set, taps do nothing.
 */
package com.tormelin.ereader.readerengine.popupwindow

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.tormelin.app.ereader.R

/**
 * The pop-up next to a text selection: its copy button.
 */
class ReadLongPressPopView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface OnBtnClickListener {
        fun onCopyClick()
    }

    private var listener: OnBtnClickListener? = null

    init {
        inflate(context, R.layout.pop_read_long_press, this)
        // The listener is read when the tap happens, so setting it after inflation still takes
        // effect.
        findViewById<View>(R.id.copyBtn).setOnClickListener { listener?.onCopyClick() }
    }

    fun setListener(listener: OnBtnClickListener) {
        this.listener = listener
    }
}

/*
 * Binds two seek bars to the reader's stored margins and writes each user drag back into
 * ReadBookControl. The listener from listener() stores progress only for changes the user makes,
 * and again when the finger lifts, with the callback's start and end calls on either side of each
 * drag. updateViews copies the stored margins into the bars and picks the night or day background.
 * It runs once the bars exist and again each time the view becomes visible, so changes made
 * elsewhere show when the pop-up reopens.
 */
package com.tormelin.ereader.readerengine.popupwindow

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import com.tormelin.app.ereader.R
import com.tormelin.ereader.readerengine.ReadBookControl

/**
 * The margin pop-up: a seek bar for the side margins and one for the top and bottom margins, in
 * dp. A drag reports onAdjustMarginStart, stores the margin as it moves and reports
 * onAdjustMarginEnd when the finger lifts.
 */
class ReadAdjustMarginPopView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface Callback {
        fun onAdjustMarginStart()
        fun onAdjustMarginEnd()
    }

    private val control = ReadBookControl.getInstance()
    private var callback: Callback? = null
    private val horizontalSeekBar: SeekBar
    private val verticalSeekBar: SeekBar
    /**
     * Stays false until both seek bars are assigned, so a visibility callback that arrives earlier
     * skips updateViews instead of reading unassigned fields.
     */
    private var ready = false

    init {
        inflate(context, R.layout.pop_read_adjust_margin, this)
        isClickable = true
        horizontalSeekBar = findViewById(R.id.marginHorizontalSeekBar)
        verticalSeekBar = findViewById(R.id.marginVerticalSeekBar)
        // Progress runs from 0 to MAX_MARGIN and is passed to control as the margin value without
        // scaling.
        horizontalSeekBar.max = ReadBookControl.MAX_MARGIN
        verticalSeekBar.max = ReadBookControl.MAX_MARGIN
        horizontalSeekBar.setOnSeekBarChangeListener(listener { control.setMarginHorizontal(it) })
        verticalSeekBar.setOnSeekBarChangeListener(listener { control.setMarginVertical(it) })
        ready = true
        updateViews()
    }

    fun setListener(callback: Callback) {
        this.callback = callback
    }

    private fun listener(store: (Int) -> Unit) = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Ignores programmatic changes, so updateViews setting the progress does not write the
            // same value back into control.
            if (fromUser) store(progress)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            callback?.onAdjustMarginStart()
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // Stored before onAdjustMarginEnd so the callback sees the final margin; a touch that
            // moves nothing stores the unchanged value again.
            store(seekBar.progress)
            callback?.onAdjustMarginEnd()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (ready && visibility == VISIBLE) updateViews()
    }

    private fun updateViews() {
        horizontalSeekBar.progress = control.marginHorizontal
        verticalSeekBar.progress = control.marginVertical
        getChildAt(0).setBackgroundResource(
            if (control.isNightMode) R.color.read_engine_pop_night_bg else R.color.read_engine_pop_bg,
        )
    }
}

package com.tormelin.ereader.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.ReadingSpecialTask
import com.tormelin.ereader.readerengine.ReadBookControl

/**
 * The reader's targeted-reading task badge at the top of the page; a tap opens the task's link.
 * The task carries no reading time to count down, so the badge never counts and a tap always
 * goes through.
 */
class ReadPageTargetedCountDownView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var task: ReadingSpecialTask? = null

    init {
        gravity = Gravity.CENTER
        textSize = 12f
        val padding = (6 * resources.displayMetrics.density).toInt()
        setPadding(padding * 2, padding, padding * 2, padding)
        setText(R.string.read_targeted_task)
        refreshTheme()
    }

    /** Whether a countdown is running; taps are ignored while it is. */
    fun isCountingDown(): Boolean = false

    fun setupData(task: ReadingSpecialTask) {
        this.task = task
        refreshTheme()
    }

    fun reset() {
        task = null
    }

    /** Day or night colours after ReadBookControl's theme. */
    fun refreshTheme() {
        if (ReadBookControl.getInstance().isNightMode) {
            setBackgroundColor(Color.parseColor("#333333"))
            setTextColor(Color.parseColor("#CCCCCC"))
        } else {
            setBackgroundColor(Color.parseColor("#E8554E"))
            setTextColor(Color.WHITE)
        }
    }
}

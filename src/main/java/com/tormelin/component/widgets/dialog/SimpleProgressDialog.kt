package com.tormelin.component.widgets.dialog

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * A spinner over the page while a request runs, with an optional line of text under it.
 */
class SimpleProgressDialog(private val activity: Activity) {

    private val statusView = TextView(activity).apply {
        gravity = Gravity.CENTER
        visibility = View.GONE
    }

    private val dialog = Dialog(activity).apply {
        setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            val padding = (16 * activity.resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(ProgressBar(activity))
            addView(statusView)
        })
        setCancelable(false)
    }

    /**
     * The text under the spinner; a blank text hides the line.
     */
    fun setStatusText(text: CharSequence?) {
        statusView.text = text
        statusView.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    fun setCancelable(cancelable: Boolean) {
        dialog.setCancelable(cancelable)
    }

    fun show() {
        if (!activity.isFinishing && !activity.isDestroyed) dialog.show()
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }
}

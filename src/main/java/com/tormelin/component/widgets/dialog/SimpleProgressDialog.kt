package com.tormelin.component.widgets.dialog

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar

/**
 * A spinner over the page while a request runs.
 */
class SimpleProgressDialog(private val activity: Activity) {

    private val dialog = Dialog(activity).apply {
        setContentView(ProgressBar(activity))
        setCancelable(false)
    }

    fun show() {
        if (!activity.isFinishing && !activity.isDestroyed) dialog.show()
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }
}

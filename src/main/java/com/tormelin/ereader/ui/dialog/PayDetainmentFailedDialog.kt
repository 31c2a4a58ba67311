/*
 * Wraps an AlertDialog shown when a cancelled payment is reported as failed. Its retry button
 * calls the ConfirmListener if one is set, and cancel only closes the dialog. The listener is read
 * at tap time, so it can be set after the dialog is built or shown.
 */
package com.tormelin.ereader.ui.dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.tormelin.app.ereader.R

/**
 * After a cancelled payment the server counts as failed: try again, or leave.
 */
class PayDetainmentFailedDialog(activity: Activity) {

    fun interface ConfirmListener {
        fun onConfirm()
    }

    private var confirmListener: ConfirmListener? = null

    private val dialog = AlertDialog.Builder(activity, R.style.AlertDialogTheme)
        .setMessage(R.string.pay_detainment_failed)
        .setPositiveButton(R.string.pay_detainment_retry) { _, _ -> confirmListener?.onConfirm() }
        .setNegativeButton(R.string.cancel, null)
        .create()

    fun setConfirmListener(listener: ConfirmListener) {
        confirmListener = listener
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}

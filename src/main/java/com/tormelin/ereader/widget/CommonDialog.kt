package com.tormelin.ereader.widget

import android.content.Context

/**
 * A question with cancel and confirm; the listener hears which was tapped. The dialog stays open
 * until the listener dismisses it.
 */
class CommonDialog(context: Context) : ReaderBaseDialog(context) {

    fun interface OnConfirmListener {
        /** confirm is true for the confirm button, false for cancel. */
        fun onConfirmClick(confirm: Boolean)
    }

    fun setOnConfirmListener(listener: OnConfirmListener) {
        confirmBtn.setOnClickListener { listener.onConfirmClick(true) }
        cancelBtn.setOnClickListener { listener.onConfirmClick(false) }
    }

    fun setMessage(message: CharSequence?) {
        messageView.text = message
    }

    fun setMessage(messageId: Int) = setMessage(context.getText(messageId))
}

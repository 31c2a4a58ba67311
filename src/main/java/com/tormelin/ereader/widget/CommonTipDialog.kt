package com.tormelin.ereader.widget

import android.content.Context
import android.view.View

/**
 * A notice with one button. style is the reader's dialog style (ReadBookControl.dialogStyle); the
 * notice looks the same in every style.
 */
class CommonTipDialog(context: Context, @Suppress("UNUSED_PARAMETER") style: Int) : ReaderBaseDialog(context) {

    init {
        cancelBtn.visibility = View.GONE
    }

    fun setOnConfirmListener(listener: () -> Unit) {
        confirmBtn.setOnClickListener { listener() }
    }

    fun setMessage(message: String?) {
        messageView.text = message
    }

    fun setConfirmText(textId: Int) {
        confirmBtn.setText(textId)
    }
}

package com.tormelin.ereader.widget

import android.content.Context
import android.view.View
import com.tormelin.app.ereader.R

/**
 * A text to read, such as a locked chapter's preview, with a close button. readContext is the
 * reader's style (ReadBookControl.getReadContext()); the text is shown in the dialog's own style.
 */
class ContentCloseDialog(context: Context, @Suppress("UNUSED_PARAMETER") readContext: Any?) : ReaderBaseDialog(context) {

    init {
        cancelBtn.visibility = View.GONE
        confirmBtn.setText(R.string.close)
    }

    fun setContent(content: String?) {
        messageView.text = content
    }
}

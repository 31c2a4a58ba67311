package com.tormelin.ereader.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.tormelin.app.ereader.R

/**
 * The reader's plain dialog: a title (hidden until set), a message, a cancel and a confirm button.
 */
open class ReaderBaseDialog(context: Context) : Dialog(context) {

    protected val titleView: TextView
    protected val messageView: TextView
    protected val cancelBtn: Button
    protected val confirmBtn: Button

    init {
        setContentView(R.layout.dialog_reader_common)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        titleView = findViewById(R.id.dialogTitleView)
        messageView = findViewById(R.id.dialogMessageView)
        cancelBtn = findViewById(R.id.dialogCancelBtn)
        confirmBtn = findViewById(R.id.dialogConfirmBtn)
        cancelBtn.setOnClickListener { cancel() }
        confirmBtn.setOnClickListener { dismiss() }
    }

    override fun setTitle(titleId: Int) = setTitle(context.getText(titleId))

    override fun setTitle(title: CharSequence?) {
        titleView.text = title
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}

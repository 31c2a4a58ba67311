/*
 * Gives the reader's tip dialogs one layout and one setup order. doOnViewCreated finds the four
 * views, gives both buttons a plain dismiss and only then calls onBindViews, so a subclass may
 * replace either click listener or hide a button.
 */
package com.tormelin.ereader.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.base.BaseNoTitleDialogFragment

/**
 * Base of the reader's small dialogs: a title, a message and two buttons. Subclasses fill them in
 * [onBindViews]; by default both buttons close the dialog.
 */
abstract class ReaderTipDialogFragment : BaseNoTitleDialogFragment() {

    protected lateinit var titleView: TextView
    protected lateinit var messageView: TextView
    protected lateinit var cancelBtn: Button
    protected lateinit var confirmBtn: Button

    override fun getLayoutResId() = R.layout.dialog_reader_common

    override fun doOnViewCreated(view: View, savedInstanceState: Bundle?) {
        titleView = view.findViewById(R.id.dialogTitleView)
        messageView = view.findViewById(R.id.dialogMessageView)
        cancelBtn = view.findViewById(R.id.dialogCancelBtn)
        confirmBtn = view.findViewById(R.id.dialogConfirmBtn)
        cancelBtn.setOnClickListener { dismissAllowingStateLoss() }
        confirmBtn.setOnClickListener { dismissAllowingStateLoss() }
        onBindViews()
    }

    /**
     * Runs once the views are found; the lateinit fields must not be touched before this point.
     */
    abstract fun onBindViews()

    protected fun setTitleText(title: CharSequence?) {
        titleView.text = title
        // A null or empty title hides the title row, e.g. setTitleText("") leaves it GONE.
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}

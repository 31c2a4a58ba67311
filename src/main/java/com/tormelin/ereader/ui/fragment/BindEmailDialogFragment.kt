package com.tormelin.ereader.ui.fragment

import android.view.View
import com.tormelin.app.ereader.R

/**
 * Asks the user to bind an email before commenting; binding is done outside this app.
 */
class BindEmailDialogFragment : ReaderTipDialogFragment() {

    override fun onBindViews() {
        setTitleText(getString(R.string.bind_email_title))
        messageView.setText(R.string.bind_email_tip)
        cancelBtn.visibility = View.GONE
    }

    companion object {
        fun newInstance() = BindEmailDialogFragment()
    }
}

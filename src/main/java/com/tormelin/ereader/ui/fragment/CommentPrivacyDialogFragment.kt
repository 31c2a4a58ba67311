package com.tormelin.ereader.ui.fragment

import com.tormelin.app.ereader.R
import com.tormelin.ereader.sharedprefs.AppPreferencesHelper

/**
 * The notice shown before a first comment: agreeing records it, so the notice is not shown again.
 */
class CommentPrivacyDialogFragment : ReaderTipDialogFragment() {

    override fun onBindViews() {
        setTitleText(getString(R.string.comment_privacy_title))
        messageView.setText(R.string.comment_privacy_tip)
        confirmBtn.setText(R.string.comment_privacy_accept)
        confirmBtn.setOnClickListener {
            AppPreferencesHelper.setCommentPrivacyAccepted(true)
            dismissAllowingStateLoss()
        }
    }

    companion object {
        fun newInstance() = CommentPrivacyDialogFragment()
    }
}

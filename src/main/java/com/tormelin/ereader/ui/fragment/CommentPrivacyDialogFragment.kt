package com.tormelin.ereader.ui.fragment

import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.app.ereader.R
import com.tormelin.ereader.sharedprefs.AppPreferencesHelper

/**
 * The notice shown before a first comment: agreeing records it, so the notice is not shown again,
 * and tells the reader ("bindEmailOrAgreedCommentPrivacySuccess"), which opens the comment screen.
 */
class CommentPrivacyDialogFragment : ReaderTipDialogFragment() {

    override fun onBindViews() {
        setTitleText(getString(R.string.comment_privacy_title))
        messageView.setText(R.string.comment_privacy_tip)
        confirmBtn.setText(R.string.comment_privacy_accept)
        confirmBtn.setOnClickListener {
            AppPreferencesHelper.setCommentPrivacyAccepted(true)
            dismissAllowingStateLoss()
            LiveEventBus.get<Unit>("bindEmailOrAgreedCommentPrivacySuccess").post(Unit)
        }
    }

    companion object {
        fun newInstance() = CommentPrivacyDialogFragment()
    }
}

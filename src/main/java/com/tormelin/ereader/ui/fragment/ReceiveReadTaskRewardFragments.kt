/*
 * Shows a reading task's reward in the reader. The base class sets the title, shows ad's
 * serverReturnDescription (empty when ad is null) and hides cancel. The toast variant keeps that,
 * and its confirm only closes. The watch-ad variant shows cancel again and makes confirm close the
 * dialog and ask ReadBookActivity for a rewarded ad.
 */
package com.tormelin.ereader.ui.fragment

import android.view.View
import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.ReceiveTaskPointRewardExtraAd
import com.tormelin.ereader.ui.activity.ReadBookActivity

/**
 * The reward of a reading task with the server's description.
 */
abstract class ReceiveReadTaskRewardFragment : ReaderTipDialogFragment() {

    /**
     * Set by newInstance before the dialog is shown and not kept in arguments, so a recreated
     * dialog has null here and shows empty text.
     */
    internal var ad: ReceiveTaskPointRewardExtraAd? = null

    override fun onBindViews() {
        setTitleText(getString(R.string.read_task_reward_title))
        messageView.text = ad?.serverReturnDescription ?: ""
        cancelBtn.visibility = View.GONE
    }
}

/** The reward alone. */
class ReceiveReadTaskRewardToastFragment : ReceiveReadTaskRewardFragment() {

    companion object {
        fun newInstance(ad: ReceiveTaskPointRewardExtraAd) = ReceiveReadTaskRewardToastFragment().also { it.ad = ad }
    }
}

/** The reward with the offer of one more ad, which its button shows. */
class ReceiveReadTaskRewardWatchAdFragment : ReceiveReadTaskRewardFragment() {

    override fun onBindViews() {
        super.onBindViews()
        cancelBtn.visibility = View.VISIBLE
        confirmBtn.setText(R.string.read_task_reward_watch_ad)
        confirmBtn.setOnClickListener {
            dismissAllowingStateLoss()
            (activity as? ReadBookActivity)?.watchRewardedAd(ReadPagePopupTaskDialogFragment.AD_POSITION)
        }
    }

    companion object {
        fun newInstance(ad: ReceiveTaskPointRewardExtraAd) = ReceiveReadTaskRewardWatchAdFragment().also { it.ad = ad }
    }
}

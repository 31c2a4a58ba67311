package com.tormelin.ereader.ui.fragment

import android.view.View
import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.ReceiveTaskPointRewardExtraAd

/**
 * The reward of a reading task with the server's description (shortest form; the reader's ads
 * fill in the extra ad).
 */
abstract class ReceiveReadTaskRewardFragment : ReaderTipDialogFragment() {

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

/** The reward with the offer of one more ad. */
class ReceiveReadTaskRewardWatchAdFragment : ReceiveReadTaskRewardFragment() {

    override fun onBindViews() {
        super.onBindViews()
        confirmBtn.setText(R.string.read_task_reward_watch_ad)
    }

    companion object {
        fun newInstance(ad: ReceiveTaskPointRewardExtraAd) = ReceiveReadTaskRewardWatchAdFragment().also { it.ad = ad }
    }
}

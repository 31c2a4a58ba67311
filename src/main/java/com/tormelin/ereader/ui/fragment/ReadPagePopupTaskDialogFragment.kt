package com.tormelin.ereader.ui.fragment

import com.tormelin.app.ereader.R
import com.tormelin.ereader.ui.activity.ReadBookActivity
import com.tormelin.ereader.util.WatchAdTaskFreezeManager

/**
 * The reader's watch-ad task dialog: the task's text from the server and its button, which closes
 * the dialog and shows the rewarded ad. While the task cools down after an ad the button waits.
 */
class ReadPagePopupTaskDialogFragment : ReaderTipDialogFragment() {

    internal var freezeManager: WatchAdTaskFreezeManager? = null

    override fun onBindViews() {
        val host = activity as? ReadBookActivity
        setTitleText(getString(R.string.read_page_popup_task_title))
        messageView.text = host?.popupTaskEntryInfo?.info.orEmpty()
        val freezing = freezeManager?.isFreezing() == true
        confirmBtn.setText(if (freezing) R.string.read_page_popup_task_cooling else R.string.read_page_popup_task_watch_ad)
        confirmBtn.isEnabled = !freezing
        confirmBtn.setOnClickListener {
            dismissAllowingStateLoss()
            host?.watchRewardedAd(AD_POSITION)
        }
    }

    companion object {
        const val AD_POSITION = "page_task_reward"

        fun newInstance(freezeManager: WatchAdTaskFreezeManager) =
            ReadPagePopupTaskDialogFragment().also { it.freezeManager = freezeManager }
    }
}

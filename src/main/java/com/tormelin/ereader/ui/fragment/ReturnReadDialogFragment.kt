package com.tormelin.ereader.ui.fragment

import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.LocalNdActionExtraParams
import com.tormelin.ereader.ui.activity.MainActivity
import com.tormelin.ereader.util.AppBizUtils
import com.tormelin.ereader.util.NdActionUtil

/**
 * Base of the offers shown when the reader is left. "Continue reading" closes the offer and tells
 * the reader; "Leave" ends the exit the reader started: actionUrl is opened when set, otherwise
 * the main screen when closeLink is set and it is not open yet, and the reader finishes.
 */
abstract class ReturnReadDialogFragment : ReaderTipDialogFragment() {

    internal var bookId = ""
    internal var closeLink = ""
    internal var actionUrl: String? = null

    override fun onBindViews() {
        cancelBtn.setText(R.string.return_read_recommend_leave)
        cancelBtn.setOnClickListener { leaveReader() }
        confirmBtn.setText(R.string.return_read_recommend_continue)
        confirmBtn.setOnClickListener {
            dismissAllowingStateLoss()
            LiveEventBus.get<Unit>(CONTINUE_READ_EVENT).post(Unit)
        }
    }

    private fun leaveReader() {
        val activity = activity ?: return
        val url = actionUrl
        if (!url.isNullOrBlank()) {
            AppBizUtils.setMainActivityOpened()
            NdActionUtil.openAction(activity, url, LocalNdActionExtraParams(isReplaceMsg = true))
        } else if (closeLink.isNotBlank() && !AppBizUtils.isMainActivityOpen()) {
            MainActivity.start(activity)
            AppBizUtils.setMainActivityOpened()
        }
        dismissAllowingStateLoss()
        activity.finish()
    }

    private companion object {
        const val CONTINUE_READ_EVENT = "readPageReturnReadRecommendContinueRead"
    }
}

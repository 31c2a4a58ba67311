package com.tormelin.ereader.ui.fragment

import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.util.AppUtil
import com.tormelin.ereader.model.AppRatingPage

/**
 * Asks the reader to rate the app; "Rate us" opens the app's store page.
 */
class AppRatingDialogFragment : ReaderTipDialogFragment() {

    override fun onBindViews() {
        setTitleText(getString(R.string.app_rating_title))
        cancelBtn.setText(R.string.app_rating_later)
        confirmBtn.setText(R.string.app_rating_rate)
        confirmBtn.setOnClickListener {
            activity?.let { AppUtil.tryOpenUrl(it, "market://details?id=${it.packageName}") }
            dismissAllowingStateLoss()
        }
    }

    companion object {
        /** appRatingPage says when to ask; enableNightTheme is the reader's theme, not used here. */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(appRatingPage: AppRatingPage, enableNightTheme: Boolean) = AppRatingDialogFragment()
    }
}

package com.tormelin.ereader.ui.fragment

import com.tormelin.app.ereader.R

/**
 * The offer to keep reading, shown when the reader is left.
 */
class ReturnReadRecommendFragment : ReturnReadDialogFragment() {

    override fun onBindViews() {
        super.onBindViews()
        setTitleText(getString(R.string.return_read_recommend_title))
    }

    companion object {
        /** chapterId, showType and hasRewardList pick the server's layout; this offer has one. */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(
            bookId: String,
            chapterId: String,
            showType: Int,
            hasRewardList: Boolean,
            closeLink: String,
            actionUrl: String?,
        ) = ReturnReadRecommendFragment().also {
            it.bookId = bookId
            it.closeLink = closeLink
            it.actionUrl = actionUrl
        }
    }
}

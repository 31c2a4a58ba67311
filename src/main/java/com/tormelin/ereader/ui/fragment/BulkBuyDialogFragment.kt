package com.tormelin.ereader.ui.fragment

import com.tormelin.ereader.model.RemoteBulkBuyAllInfo
import com.tormelin.ereader.model.UnlockDialogParams

/**
 * The bulk-buy dialog, in its shortest form: the reader's purchases fill it in. It reports to the
 * activity through [OnBulkBuyDialogFragmentListener].
 */
class BulkBuyDialogFragment : ReaderTipDialogFragment() {

    override fun onBindViews() {}

    /**
     * What the bulk-buy dialogs tell the reader.
     */
    interface OnBulkBuyDialogFragmentListener {
        fun onBuySuccess(bookId: String, success: Boolean)
        fun onBuyDialogDismiss(bookId: String)
        fun onBulkBuyAll(bookId: String?, remoteBulkBuyAllInfo: RemoteBulkBuyAllInfo?, unlockNumber: String?)
        fun onBuyAll(bookId: String?)
        fun onUnlockBulk(unlockDialogParams: UnlockDialogParams)
        fun onUnlockPayCancel()
    }

    companion object {
        /** The book, chapter, night flag and source pick what the dialog offers once it is filled in. */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(bookId: String, chapterId: String, enableNightTheme: Boolean, source: String) =
            BulkBuyDialogFragment()
    }
}

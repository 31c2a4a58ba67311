package com.tormelin.ereader.ui.fragment

import com.tormelin.ereader.model.RemoteBulkBuyAllInfo

/**
 * The fixed-price offer dialog, in its shortest form: the reader's purchases fill it in and report
 * through [FixedPriceDialogFragmentListener].
 */
class FixedPriceDialogFragment : ReaderTipDialogFragment() {

    override fun onBindViews() {}

    /**
     * What the fixed-price dialog tells the reader.
     */
    interface FixedPriceDialogFragmentListener {
        fun onPayCancel()
        fun onPayConfirm(bookId: String?, remoteBulkBuyAllInfo: RemoteBulkBuyAllInfo, unlockValue: String?)
    }
}

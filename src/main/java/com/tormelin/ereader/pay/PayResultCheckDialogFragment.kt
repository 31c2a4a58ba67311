package com.tormelin.ereader.pay

import com.tormelin.app.ereader.R
import com.tormelin.ereader.ui.fragment.ReaderTipDialogFragment

/**
 * Says that a payment could not be confirmed yet and offers to check again (shortest form; the
 * reader's purchases fill it in).
 */
class PayResultCheckDialogFragment : ReaderTipDialogFragment() {

    private var onRetry: (() -> Unit)? = null

    override fun onBindViews() {
        setTitleText(getString(R.string.pay_result_check_title))
        messageView.setText(R.string.pay_result_check_tip)
        confirmBtn.setText(R.string.pay_result_check_retry)
        confirmBtn.setOnClickListener {
            dismissAllowingStateLoss()
            onRetry?.invoke()
        }
    }

    companion object {
        /** enableNightTheme is the reader's theme, not used here; onRetry runs on "check again". */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(enableNightTheme: Boolean, onRetry: () -> Unit) =
            PayResultCheckDialogFragment().also { it.onRetry = onRetry }
    }
}

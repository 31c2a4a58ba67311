/*
 * Shows the fixed price of a whole book and buys it. onBindViews disables confirm, loads the offer
 * in the view's scope and only then enables confirm and points it at buy. buy disables the button
 * again, sends the purchase, closes the dialog and then reports success or failure.
 */
package com.tormelin.ereader.ui.fragment

import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.app.ereader.R
import com.tormelin.component.httpbiz.CDHttpException
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.model.RemoteBulkBuyAllInfo
import com.tormelin.ereader.repository.BookRepository
import com.tormelin.ereader.repository.PayBizManager
import com.tormelin.ereader.core.util.ToastUtil
import kotlinx.coroutines.launch

/**
 * The fixed-price offer: the whole book for one price (book/getBookOutPricePopInfo). Buying it
 * (book/buyBookOutPrice) posts "readPagePayHintFixedPriceBuy", on which the reader loads the book
 * again; too few coins opens the recharge shop. Cancel reports to [FixedPriceDialogFragmentListener].
 */
class FixedPriceDialogFragment : ReaderTipDialogFragment() {

    override fun onBindViews() {
        val bookId = requireArguments().getString(ARG_BOOK_ID).orEmpty()
        setTitleText(getString(R.string.fixed_price_title))
        messageView.setText(R.string.bulk_buy_loading)
        confirmBtn.setText(R.string.fixed_price_confirm)
        // Stays disabled until the offer has loaded, so buy can never run before a price is shown.
        confirmBtn.isEnabled = false
        cancelBtn.setOnClickListener {
            dismissAllowingStateLoss()
            (activity as? FixedPriceDialogFragmentListener)?.onPayCancel()
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Any non-Success result, or a Success with a null value, counts as failure: the
            // message says so and confirm stays disabled.
            val info = (BookRepository.getFixedPriceDialogInfo(bookId) as? RequestResult.Success)?.value
            if (info == null) {
                messageView.setText(R.string.buy_info_failed)
                return@launch
            }
            messageView.text = getString(R.string.fixed_price_info, info.bookName.orEmpty(), info.price, info.coins)
            confirmBtn.isEnabled = true
            confirmBtn.setOnClickListener { buy(bookId) }
        }
    }

    private fun buy(bookId: String) {
        // Taken before the request, so the toasts and the recharge shop below still have an
        // activity after the dialog is dismissed.
        val host = requireActivity()
        // Blocks a second purchase while this one is in flight.
        confirmBtn.isEnabled = false
        lifecycleScope.launch {
            val result = BookRepository.buyFixedPriceBook(bookId)
            dismissAllowingStateLoss()
            if (result is RequestResult.Success) {
                ToastUtil.showToast(host, R.string.buy_success)
                LiveEventBus.get<Unit>("readPagePayHintFixedPriceBuy").post(Unit)
            } else {
                val error = (result as RequestResult.Error).exception
                // A null or blank error message shows no toast.
                error?.message?.takeIf { it.isNotBlank() }?.let { ToastUtil.showToast(host, it) }
                if (error is CDHttpException && error.errorCode == 10011) PayBizManager.openRechargeShop(host, "half", bookId)
            }
        }
    }

    /**
     * What the fixed-price dialog tells the reader.
     */
    interface FixedPriceDialogFragmentListener {
        fun onPayCancel()
        fun onPayConfirm(bookId: String?, remoteBulkBuyAllInfo: RemoteBulkBuyAllInfo, unlockValue: String?)
    }

    companion object {
        private const val ARG_BOOK_ID = "bookId"

        /**
         * bookId travels in the arguments; when it is missing, onBindViews falls back to an empty
         * string.
         */
        fun newInstance(bookId: String) = FixedPriceDialogFragment().apply { arguments = bundleOf(ARG_BOOK_ID to bookId) }
    }
}

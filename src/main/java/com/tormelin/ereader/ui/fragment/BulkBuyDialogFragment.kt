package com.tormelin.ereader.ui.fragment

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.model.RemoteBulkBuyAllInfo
import com.tormelin.ereader.model.UnlockDialogParams
import com.tormelin.ereader.repository.BookRepository
import kotlinx.coroutines.launch

/**
 * The bulk-buy dialog: the book's locked chapters from the current one on (book/getNewBulkBuyInfo)
 * with their price and the user's coins; "Unlock all" hands the offer to the activity through
 * [OnBulkBuyDialogFragmentListener.onBulkBuyAll], which asks for the confirm step. "Buy the whole
 * book" goes to [OnBulkBuyDialogFragmentListener.onBuyAll], and each unlock-N count the offer gives
 * to [OnBulkBuyDialogFragmentListener.onUnlockBulk].
 */
class BulkBuyDialogFragment : ReaderTipDialogFragment() {

    private val bookId get() = requireArguments().getString(ARG_BOOK_ID).orEmpty()
    private val listener get() = activity as? OnBulkBuyDialogFragmentListener

    override fun onBindViews() {
        setTitleText(getString(R.string.bulk_buy_title))
        messageView.setText(R.string.bulk_buy_loading)
        confirmBtn.setText(R.string.bulk_buy_confirm)
        confirmBtn.isEnabled = false
        val chapterId = requireArguments().getString(ARG_CHAPTER_ID).orEmpty()
        viewLifecycleOwner.lifecycleScope.launch {
            val page = (BookRepository.getNewBulkBuyInfo(bookId, chapterId) as? RequestResult.Success)?.value
            when {
                page == null -> messageView.setText(R.string.buy_info_failed)
                page.chapterCount == 0 -> messageView.setText(R.string.bulk_buy_none)
                else -> {
                    messageView.text = getString(R.string.bulk_buy_info, page.chapterCount, page.totalPrice, page.coinPrice)
                    val info = RemoteBulkBuyAllInfo(
                        totalPrice = page.totalPrice,
                        coinPrice = page.coinPrice,
                        buyAllTxt = page.buyAllTxt,
                        chapterCount = page.chapterCount,
                    )
                    confirmBtn.isEnabled = true
                    confirmBtn.setOnClickListener {
                        dismissAllowingStateLoss()
                        listener?.onBulkBuyAll(bookId, info, null)
                    }
                    page.unlockNumList.orEmpty().forEach { n ->
                        addChoice(resources.getQuantityString(R.plurals.bulk_buy_unlock_n, n, n)) {
                            listener?.onUnlockBulk(UnlockDialogParams(n.toString()))
                        }
                    }
                    addChoice(getString(R.string.bulk_buy_whole_book)) { listener?.onBuyAll(bookId) }
                }
            }
        }
        cancelBtn.visibility = View.VISIBLE
    }

    /** A button under the message that closes the dialog and runs [action]. */
    private fun addChoice(text: String, action: () -> Unit) {
        val choices = requireView().findViewById<LinearLayout>(R.id.dialogChoicesView)
        choices.visibility = View.VISIBLE
        choices.addView(Button(requireContext()).apply {
            this.text = text
            isAllCaps = false
            setOnClickListener {
                dismissAllowingStateLoss()
                action()
            }
        })
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onBuyDialogDismiss(bookId)
    }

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
        private const val ARG_BOOK_ID = "bookId"
        private const val ARG_CHAPTER_ID = "chapterId"

        /** The book and the chapter the offer starts at; the night flag and source are not used here. */
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(bookId: String, chapterId: String, enableNightTheme: Boolean, source: String) =
            BulkBuyDialogFragment().apply { arguments = bundleOf(ARG_BOOK_ID to bookId, ARG_CHAPTER_ID to chapterId) }
    }
}

package com.tormelin.ereader.ui.fragment

import androidx.core.os.bundleOf
import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.ReadPageRechargePage
import com.tormelin.ereader.repository.PayBizManager

/**
 * The reader's half-screen recharge offer: a locked chapter's price against the user's coins, and
 * "Recharge", which opens the recharge shop for this chapter (rechargeTarget 100: buy it after).
 */
class ReadPageRechargeDialogFragment : ReaderTipDialogFragment() {

    override fun onBindViews() {
        @Suppress("DEPRECATION")
        val page = requireArguments().getSerializable(ARG_PAGE) as ReadPageRechargePage
        setTitleText(getString(R.string.half_charge_title))
        messageView.text = getString(R.string.half_charge_info, page.price, page.coins)
        confirmBtn.setText(R.string.half_charge_recharge)
        confirmBtn.setOnClickListener {
            dismissAllowingStateLoss()
            PayBizManager.openRechargeShop(activity, "half", page.bookId.orEmpty(), rechargeTarget = 100)
        }
    }

    companion object {
        private const val ARG_PAGE = "page"

        fun newInstance(page: ReadPageRechargePage) =
            ReadPageRechargeDialogFragment().apply { arguments = bundleOf(ARG_PAGE to page) }
    }
}

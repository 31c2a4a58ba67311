/*
 * Wraps an AlertDialog that makes an offer after a cancelled payment. setData fills the title,
 * message and button text from RechargeDetainmentInfo. The positive button calls the
 * RechargeListener, and the negative button only closes the dialog.
 */
package com.tormelin.ereader.ui.dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.tormelin.app.ereader.R
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.ereader.model.RechargeDetainmentInfo

/**
 * After a cancelled payment: the server's offer for the item, to take or to leave.
 */
class PayDetainmentDialog(activity: Activity) {

    fun interface RechargeListener {
        fun onRecharge()
    }

    private var rechargeListener: RechargeListener? = null

    /**
     * An empty message at build time gives the dialog a message area that setData can fill later.
     */
    private val dialog = AlertDialog.Builder(activity, R.style.AlertDialogTheme)
        .setTitle(R.string.pay_detainment_title)
        .setMessage("")
        .setPositiveButton(R.string.pay_detainment_take_offer) { _, _ -> rechargeListener?.onRecharge() }
        .setNegativeButton(R.string.pay_detainment_leave, null)
        .create()

    fun setRechargeListener(listener: RechargeListener) {
        rechargeListener = listener
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    fun setData(info: RechargeDetainmentInfo, payRequestItem: PayRequestItem) {
        if (info.title.isNotBlank()) dialog.setTitle(info.title)
        dialog.setMessage(info.content)
        // getButton returns null until the dialog has been shown, so the button text is replaced
        // only when setData runs after show. A blank btnText or title keeps the string resource.
        if (info.btnText.isNotBlank()) dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.text = info.btnText
    }
}

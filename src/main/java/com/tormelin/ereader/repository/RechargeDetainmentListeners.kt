/*
 * Two dialog callbacks that each turn a choice in a pay detainment dialog into a new
 * PayBizManager.pay call. Each one first dismisses its dialog, then starts paying with the state
 * it was built with.
 */
package com.tormelin.ereader.repository

import android.app.Activity
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.ereader.model.RechargeDetainmentInfo
import com.tormelin.ereader.ui.dialog.PayDetainmentDialog
import com.tormelin.ereader.ui.dialog.PayDetainmentFailedDialog

/**
 * Taking the offer pays for the item again at the offer's price, with its coupon.
 */
class RechargeDetainmentListener(
    private val payRequestItem: PayRequestItem,
    private val info: RechargeDetainmentInfo,
    private val activity: Activity,
    private val payType: Int,
    private val rechargeTarget: Int,
    private val rechargeExtParam: String,
    private val pageSource: String,
    private val bookId: String,
    private val activityId: String,
    private val dialog: PayDetainmentDialog,
) : PayDetainmentDialog.RechargeListener {

    override fun onRecharge() {
        dialog.dismiss()
        // Copies the item with the offer's price and coupon, but a blank value keeps the item's
        // own: an info.price of "" leaves orderPrice as it was.
        val offer = payRequestItem.copy(
            orderPrice = info.price.ifBlank { payRequestItem.orderPrice },
            couponId = info.couponId.ifBlank { payRequestItem.couponId },
        )
        PayBizManager.pay(activity, offer, payType, rechargeTarget, rechargeExtParam, pageSource, bookId, activityId)
    }
}

/**
 * Trying again pays for the same item the same way.
 */
class RechargeDetainmentFailedListener(
    private val activity: Activity,
    private val dialog: PayDetainmentFailedDialog,
    private val payRequestItem: PayRequestItem,
    private val info: RechargeDetainmentInfo,
    private val payType: Int,
    private val rechargeTarget: Int,
    private val rechargeExtParam: String,
) : PayDetainmentFailedDialog.ConfirmListener {

    override fun onConfirm() {
        dialog.dismiss()
        // Pays with the unchanged item and passes no pageSource, bookId or activityId.
        PayBizManager.pay(activity, payRequestItem, payType, rechargeTarget, rechargeExtParam)
    }
}

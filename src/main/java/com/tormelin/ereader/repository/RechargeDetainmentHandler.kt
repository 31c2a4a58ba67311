/*
 * Asks PayBizManager for a detainment offer after a payment and, when one comes back, shows a
 * dialog chosen by the offer's type. Type 1 gets PayDetainmentFailedDialog with a confirm
 * listener, while types 2 and 3 get PayDetainmentDialog with a recharge listener. Other types, an
 * error result, a null value or a closing activity show nothing. Failures inside runCatching while
 * building or showing a dialog are dropped silently.
 */
package com.tormelin.ereader.repository

import android.app.Activity
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.ui.dialog.PayDetainmentDialog
import com.tormelin.ereader.ui.dialog.PayDetainmentFailedDialog

/**
 * 弹出“支付拦截”相关弹窗
 */
internal suspend fun handleRechargeDetainment(
    payRequestItem: PayRequestItem,
    pageSource: String,
    bookId: String,
    activityId: String,
    activity: Activity,
    payType: Int,
    rechargeTarget: Int,
    rechargeExtParam: String
) {
    // The offer is looked up by the request's shop item, price and coupon, plus the page, book and
    // activity context.
    val response = PayBizManager.getRechargeDetainment(
        payRequestItem.shopItemId,
        payRequestItem.orderPrice,
        payRequestItem.couponId,
        pageSource,
        bookId,
        activityId
    )
    when (response) {
        is RequestResult.Success -> {
            if (response.value == null) return
            // activity 已经结束后，就不展示了
            if (activity.isFinishing || activity.isDestroyed)
                // Checked only after the request returns, because the activity may close while
                // this function suspends.
                return

            // 展示对应的弹窗信息
            val data = response.value ?: return

            when (data.type) {
                1 -> {
                    runCatching {
                        val dialog = PayDetainmentFailedDialog(activity)
                        dialog.setConfirmListener(
                            RechargeDetainmentFailedListener(
                                activity,
                                dialog,
                                payRequestItem,
                                data,
                                payType,
                                rechargeTarget,
                                rechargeExtParam
                            )
                        )
                        dialog.show()
                    }
                }

                // Both types share one dialog, and its listener is given the full context of this
                // call, including the dialog itself.
                2, 3 -> {
                    runCatching {
                        val dialog = PayDetainmentDialog(activity)
                        dialog.setRechargeListener(
                            RechargeDetainmentListener(
                                payRequestItem,
                                data,
                                activity,
                                payType,
                                rechargeTarget,
                                rechargeExtParam,
                                pageSource,
                                bookId,
                                activityId,
                                dialog
                            )
                        )
                        dialog.show()
                        // setData runs after show, so if it throws, runCatching hides the error
                        // and the dialog stays on screen.
                        dialog.setData(data, payRequestItem)
                    }
                }

                else -> {
                }
            }
        }

        is RequestResult.Error -> {
        }
    }
}

/*
 * Reports how one payment request ended. It is built with the request, the activity, the progress
 * dialog and the report and recharge context that the three outcome handlers need. Cancel sends an
 * order-failure report with a user-cancel reason and then asks PayBizManager to run the detainment
 * flow. Failure shows a toast and reports the error code. Success shows a toast, reports the
 * recharge and flags reading data for refresh. With a null reportParam, no order-failure report is
 * sent on cancel or on failure.
 */
package com.tormelin.ereader.repository

import android.app.Activity
import com.tormelin.app.ereader.R
import com.tormelin.component.pay.base.IPayCallback
import com.tormelin.component.pay.base.model.PayReportMessage
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.component.widgets.dialog.SimpleProgressDialog
import com.tormelin.ereader.core.business.CDApplication
import com.tormelin.ereader.core.business.SensorsDataReportParam
import com.tormelin.ereader.core.util.ToastUtil
import com.tormelin.ereader.model.LocalRechargeResult
import com.tormelin.ereader.report.base.ReportManager
import com.tormelin.ereader.repository.biz.ReadBookDataManager
import com.jeremyliao.liveeventbus.LiveEventBus

/**
 * Each outcome dismisses the progress dialog and posts a LocalRechargeResult on its own
 * LiveEventBus key: "rechargeCancel", "rechargeFailed" or "rechargeSuccess". The event carries
 * rechargeTarget, rechargeExtParam and the request's payCustomData, so observers can match it to their
 * request.
 */
class PayBizManagerPayCallback(
    private val reportParam: SensorsDataReportParam?,
    private val activity: Activity,
    private val payRequestItem: PayRequestItem,
    private val payType: Int,
    private val rechargeTarget: Int,
    private val pageSource: String,
    private val bookId: String,
    private val activityId: String,
    private val rechargeExtParam: String,
    private val progressDialog: SimpleProgressDialog
) : IPayCallback {
    override fun cancel() {
        // The reason text marks the order as cancelled by the user, which sets it apart from the
        // numeric codes that failed reports.
        reportParam?.let { PayBizManager.reportOrderFailure(it, "用户主动取消支付") }
        // Any exception from dismiss is swallowed, so the detainment request and the event post
        // below still run.
        runCatching { progressDialog.dismiss() }
        // Of the three outcomes, only cancel calls handleRechargeDetainment.
        PayBizManager.handleRechargeDetainment(
            activity,
            payRequestItem,
            payType,
            rechargeTarget,
            rechargeExtParam,
            pageSource,
            bookId,
            activityId
        )
        // Posted right after detainment is requested, and carries no order id because a cancelled
        // payment has none to pass on.
        LiveEventBus.get<LocalRechargeResult>("rechargeCancel")
            .post(
                LocalRechargeResult(
                    rechargeTarget,
                    rechargeExtParam,
                    customData = payRequestItem.payCustomData
                )
            )
    }

    override fun failed(errorCode: Int, payReportMessage: PayReportMessage) {
        runCatching { progressDialog.dismiss() }
        ToastUtil.showToast(
            CDApplication.getAppContext(), R.string.pay_failed
        )

        // The numeric code becomes the reason text, so an errorCode of -1 is reported as "-1".
        reportParam?.let { PayBizManager.reportOrderFailure(it, "$errorCode") }
        LiveEventBus.get<LocalRechargeResult>("rechargeFailed")
            .post(
                LocalRechargeResult(
                    rechargeTarget,
                    rechargeExtParam,
                    customData = payRequestItem.payCustomData
                )
            )
    }

    override fun success(cdOrderId: String?, thirdOrderId: String) {
        runCatching { progressDialog.dismiss() }
        ToastUtil.showToast(
            CDApplication.getAppContext(),
            R.string.pay_success,
        )
        // orderPrice is passed as the text the request holds, together with the activity id this
        // callback was built with.
        ReportManager.rechargeSuccess(payRequestItem.orderPrice, activityId)

        // Only the success event carries cdOrderId, and that value may be null.
        LiveEventBus.get<LocalRechargeResult>("rechargeSuccess")
            .post(
                LocalRechargeResult(
                    rechargeTarget,
                    rechargeExtParam,
                    customData = payRequestItem.payCustomData,
                    cdOrderId = cdOrderId
                )
            )

        // 充值成功后，需要刷新页面数据
        ReadBookDataManager.setNeedRefresh(true)

    }
}

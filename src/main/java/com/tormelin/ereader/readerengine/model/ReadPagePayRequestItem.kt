package com.tormelin.ereader.readerengine.model

import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.ereader.core.business.SensorsDataReportParam
import com.tormelin.ereader.model.PaymentTypeInfo

/**
 * A payment the pay hint or the chapter end asks for: the item, the way to pay and the recharge
 * target it leads to.
 */
class ReadPagePayRequestItem(
    val payCodeServer: Int,
    val payRequestItem: PayRequestItem,
    val paymentTypeInfo: PaymentTypeInfo,
    val rechargeTarget: Int = -1,
    val rechargeExtParam: String = "",
    val sensorsDataReportParam: SensorsDataReportParam? = null,
) {
    val isRechargeTargetValid: Boolean
        get() = rechargeTarget >= 0
}

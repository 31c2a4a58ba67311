package com.tormelin.ereader.core.business

import com.tormelin.component.pay.base.model.PayRequestItem
import org.json.JSONObject

/**
 * The analytics properties of one order, from its request and the way it is paid.
 */
class SensorsDataReportParam(
    private val pageSource: String,
    private val payRequestItem: PayRequestItem,
    private val payServerCode: Int,
    private val payType: Int,
) {
    var monetizationCurrencyType: Int? = null
    var currencyType: Int? = null
    var price: Double? = null

    fun toEventParamsJson(): JSONObject = JSONObject()
        .put("page_source", pageSource)
        .put("item_id", payRequestItem.itemId)
        .put("order_price", payRequestItem.orderPrice)
        .put("pay_type", payType)
        .put("monetization_currency_type", monetizationCurrencyType)
        .put("currency_type", currencyType)
        .put("price", price)

    /**
     * The properties with the payment method added.
     */
    fun copyAndPutPaymentMethodValue(): JSONObject = toEventParamsJson().put("payment_method", payServerCode)
}

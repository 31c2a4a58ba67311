/*
 * Names the order-request success event and sends its properties through SensorsDataHelper.
 */
package com.tormelin.ereader.core.business

import org.json.JSONObject

object SensorsDataAnalyticsUtil {

    fun trackOrderRequestSuccess(params: JSONObject) = SensorsDataHelper.track("orderRequestSuccess", params)
}

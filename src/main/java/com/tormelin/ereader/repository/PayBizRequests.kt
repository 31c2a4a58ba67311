/*
 * Thin suspend wrappers around PayBizApiService: each builds a JSON body from its arguments with
 * ReaderHttpRequest.jsonBody and, except requestSkuListResult, runs the call through
 * ReaderHttpRequest.httpExecute so callers get a RequestResult. Only two functions do more than
 * forward. checkRechargeOrderStatusRequest turns the order-status reply into a
 * LocalRechargeOrderStatusResult. checkThirdPayReportTask fetches unreported third-party orders,
 * reports each one locally, then sends their ids back. The service object comes from a getter, so
 * CDHttpRequest.create runs on every call.
 */
package com.tormelin.ereader.repository

import android.app.Activity
import com.tormelin.component.httpbiz.CDHttpRequest
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.ereader.core.business.http.ReaderHttpRequest
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.model.LocalRechargeOrderStatusResult
import com.tormelin.ereader.report.base.ReportManager
import com.tormelin.ereader.repository.httpapi.PayBizApiService

// PayBizManager's server calls, each on its PayBizApiService endpoint.

private val payBizApi get() = CDHttpRequest.create(PayBizApiService::class.java)

/**
 * Unlike the functions around it, this skips httpExecute, so it returns getAllItem's own reply
 * type rather than a RequestResult.
 */
internal suspend fun requestSkuListResult() = payBizApi.getAllItem(ReaderHttpRequest.jsonBody())

internal suspend fun rechargeOrderStatusResultRequest(orderId: String, customData: String) =
    ReaderHttpRequest.httpExecute {
        payBizApi.getRechargeOrderStatus(ReaderHttpRequest.jsonBody(mapOf("orderId" to orderId, "customData" to customData)))
    }

/**
 * Asks whether the order behind customData is paid; a failed request counts as not paid.
 */
internal suspend fun checkRechargeOrderStatusRequest(
    customData: String,
    rechargeTarget: Int,
    rechargeExtParam: String,
    isRetry: Boolean,
): LocalRechargeOrderStatusResult {
    val result = rechargeOrderStatusResultRequest("", customData)
    // Paid only for a Success whose value has isSuccess true; an Error, or a Success with a null
    // value, both give false.
    val paid = (result as? RequestResult.Success)?.value?.isSuccess == true
    // isRetry, rechargeTarget and rechargeExtParam are passed through unchanged alongside the paid
    // flag and customData.
    return LocalRechargeOrderStatusResult(paid, isRetry, customData, rechargeTarget, rechargeExtParam)
}

internal suspend fun handleRechargeDetainmentTask(
    payRequestItem: PayRequestItem?,
    pageSource: String,
    bookId: String,
    activityId: String,
    activity: Activity?,
    payType: Int,
    rechargeTarget: Int,
    rechargeExtParam: String,
) {
    // Does nothing when either is null; past this check both are smart-cast to non-null for
    // handleRechargeDetainment.
    if (payRequestItem == null || activity == null) return
    handleRechargeDetainment(payRequestItem, pageSource, bookId, activityId, activity, payType, rechargeTarget, rechargeExtParam)
}

internal suspend fun returnRechargeRecommendPageRequest(bookId: String) = ReaderHttpRequest.httpExecute {
    payBizApi.getChargeReturnRecommend(ReaderHttpRequest.jsonBody(mapOf("bookId" to bookId)))
}

internal suspend fun rechargeVipsCardItemListRequest(referer: String, pageSource: String, bookId: String) =
    ReaderHttpRequest.httpExecute {
        payBizApi.getVipsCardList(
            ReaderHttpRequest.jsonBody(mapOf("referer" to referer, "pageSource" to pageSource, "bookId" to bookId))
        )
    }

internal suspend fun refreshRechargeRecommendInfoRequest(costKey: String, type: Int) = ReaderHttpRequest.httpExecute {
    payBizApi.refreshChargeInfo(ReaderHttpRequest.jsonBody(mapOf("costKey" to costKey, "type" to type)))
}

internal suspend fun productExposureRequest(costKeysString: String) = ReaderHttpRequest.httpExecute {
    payBizApi.reportProductExposure(ReaderHttpRequest.jsonBody(mapOf("costKeys" to costKeysString)))
}

/**
 * All six values are strings and go, as given, into one flat JSON object.
 */
internal suspend fun rechargeDetainmentRequest(
    couponId: String,
    shopItemId: String,
    price: String,
    pageSource: String,
    bookId: String,
    activityId: String,
) = ReaderHttpRequest.httpExecute {
    payBizApi.getChargeReturn(
        ReaderHttpRequest.jsonBody(
            mapOf(
                "couponId" to couponId, "shopItemId" to shopItemId, "price" to price,
                "pageSource" to pageSource, "bookId" to bookId, "activityId" to activityId,
            )
        )
    )
}

internal suspend fun dailyCoinsBundlePageRequest(pageSource: String, bookId: String) = ReaderHttpRequest.httpExecute {
    payBizApi.getChargeBonus(ReaderHttpRequest.jsonBody(mapOf("pageSource" to pageSource, "bookId" to bookId)))
}

internal suspend fun coinShopPageRequest(pageSource: String, bookId: String) = ReaderHttpRequest.httpExecute {
    payBizApi.getNewCoinList(ReaderHttpRequest.jsonBody(mapOf("pageSource" to pageSource, "bookId" to bookId)))
}

/**
 * Third-party payments the server saw but the app has not reported yet: each is reported as a
 * recharge, then the server is told which ones were.
 */
internal suspend fun checkThirdPayReportTask() {
    val result = ReaderHttpRequest.httpExecute { payBizApi.getUnreportedThirdPay(ReaderHttpRequest.jsonBody()) }
    val orders = (result as? RequestResult.Success)?.value?.orderList.orEmpty()
    // A failed request and an empty list both end here, so nothing is reported and reportThirdPay
    // is never called.
    if (orders.isEmpty()) return
    // Every order is reported locally before the server hears of any; with two orders,
    // rechargeSuccess runs twice and then a single reportThirdPay call carries both ids.
    orders.forEach { ReportManager.rechargeSuccess(it.price, "") }
    // The reply to this call is not read.
    ReaderHttpRequest.httpExecute {
        payBizApi.reportThirdPay(ReaderHttpRequest.jsonBody(mapOf("orderIds" to orders.map { it.orderId })))
    }
}

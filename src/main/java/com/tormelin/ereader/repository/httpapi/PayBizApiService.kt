/*
 * Declares the Retrofit endpoints for coin bundles, recharge offers, VIP card lists, order status
 * and third-party payment reports. Each method is a suspend POST that sends a caller-built
 * RequestBody unchanged. The server reply comes back wrapped in CDHttpRespData with a typed
 * payload. The interface holds no state, so calls can run in any order and from many coroutines at
 * once.
 */
package com.tormelin.ereader.repository.httpapi

import com.tormelin.component.httpbiz.CDHttpRespData
import com.tormelin.component.httpbiz.CDResponseAnnotation
import com.tormelin.ereader.model.CoinShopPage
import com.tormelin.ereader.model.DailyCoinsBundlePage
import com.tormelin.ereader.model.RechargeDetainmentInfo
import com.tormelin.ereader.model.RechargeOrderStatusResult
import com.tormelin.ereader.model.RechargeVipsCardItemListPage
import com.tormelin.ereader.model.RefreshRechargeRecommendInfo
import com.tormelin.ereader.model.ReturnReadRechargeRecommendPage
import com.tormelin.ereader.model.SkuListPage
import com.tormelin.ereader.model.UnreportedThirdPay
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

interface PayBizApiService {
    @CDResponseAnnotation
    @POST("c3/v1/pay/getChargeBonus")
    suspend fun getChargeBonus(@Body jsonRequest: RequestBody): CDHttpRespData<DailyCoinsBundlePage>

    @CDResponseAnnotation
    @POST("c3/v1/pay/refreshChargeInfo")
    suspend fun refreshChargeInfo(@Body jsonRequest: RequestBody): CDHttpRespData<RefreshRechargeRecommendInfo>

    @CDResponseAnnotation
    @POST("c3/v1/order/thirdpayreported")
    suspend fun reportThirdPay(@Body jsonRequest: RequestBody): CDHttpRespData<*>

    @CDResponseAnnotation
    @POST("c3/v1/pay/getAllItem")
    suspend fun getAllItem(@Body jsonRequest: RequestBody): CDHttpRespData<SkuListPage>

    /**
     * Unlike every other path here, this one starts with a slash. Retrofit therefore resolves it
     * against the host root and drops any path segments in the base URL. It lands on the same
     * prefix as its siblings only when the base URL has no path.
     */
    @CDResponseAnnotation
    @POST("/c3/v1/chargeBuyNow/getOrderStatus")
    suspend fun getRechargeOrderStatus(@Body jsonRequest: RequestBody): CDHttpRespData<RechargeOrderStatusResult>

    // 查询未上报的第三方支付订单
    @CDResponseAnnotation
    @POST("c3/v1/order/unreportedthirdpay")
    suspend fun getUnreportedThirdPay(@Body jsonRequest: RequestBody): CDHttpRespData<UnreportedThirdPay>

    // 月卡列表
    @CDResponseAnnotation
    @POST("c3/v1/pay/getVipsCardList")
    suspend fun getVipsCardList(@Body jsonRequest: RequestBody): CDHttpRespData<RechargeVipsCardItemListPage>

    /**
     * Like reportThirdPay, this returns an open payload, so only the outcome carried by the
     * wrapper can be checked.
     */
    @CDResponseAnnotation
    @POST("c3/v1/pay/productExposure")
    suspend fun reportProductExposure(@Body jsonRequest: RequestBody): CDHttpRespData<*>

    @CDResponseAnnotation
    @POST("c3/v1/pay/getChargeReturn")
    suspend fun getChargeReturn(@Body jsonRequest: RequestBody): CDHttpRespData<RechargeDetainmentInfo>

    @CDResponseAnnotation
    @POST("c3/v1/pay/getNewCoinList")
    suspend fun getNewCoinList(@Body jsonRequest: RequestBody): CDHttpRespData<CoinShopPage>

    @CDResponseAnnotation
    @POST("c3/v1/recommend/chargeReturnRecommend")
    suspend fun getChargeReturnRecommend(@Body jsonRequest: RequestBody): CDHttpRespData<ReturnReadRechargeRecommendPage>

}

/*
 * Declares the Retrofit endpoints for accounts: login or registration, verification codes, phone
 * and email binding, profile and config, app ratings, and history pages for reading, purchases and
 * rewards. Each method is a suspend POST whose caller supplies the whole JSON body as a
 * RequestBody. Each reply arrives inside CDHttpRespData. Payloads are typed where the server
 * returns data, left as a star projection for several action calls, and declared Unit for two. The
 * interface keeps no state, so any sequence of calls, such as fetching a code and then submitting
 * it, is ordered by the caller.
 */
package com.tormelin.ereader.repository.httpapi

import com.tormelin.component.httpbiz.CDHttpRespData
import com.tormelin.component.httpbiz.CDResponseAnnotation
import com.tormelin.ereader.core.business.user.User
import com.tormelin.ereader.core.business.user.UserConfig
import com.tormelin.ereader.core.business.user.UserMyInfo
import com.tormelin.ereader.core.business.user.VerifyEmailCodeResult
import com.tormelin.ereader.model.AppRatingPage
import com.tormelin.ereader.model.AppRatingRefreshTagPage
import com.tormelin.ereader.model.PurchaseAutoSubscriptionPage
import com.tormelin.ereader.model.PurchaseHistoryPage
import com.tormelin.ereader.model.ReadHistoryPage
import com.tormelin.ereader.model.RewardHistoryPage
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

interface UserApiService {

    /**
     * This login, loginWithPhoneCode, loginOrRegister and modifyInfo all decode into the same User
     * type. A change to User therefore alters parsing for every one of these paths.
     */
    @CDResponseAnnotation
    @POST("c3/v1/user/loginWithPassword")
    suspend fun loginWithPassword(@Body jsonRequest: RequestBody): CDHttpRespData<User>

    @CDResponseAnnotation
    @POST("c3/v1/user/logout")
    suspend fun logout(@Body jsonRequest: RequestBody): CDHttpRespData<*>

    @CDResponseAnnotation
    @POST("c3/v1/user/loginWithPhoneCode")
    suspend fun loginWithPhoneCode(@Body jsonRequest: RequestBody): CDHttpRespData<User>

    @CDResponseAnnotation
    @POST("c3/v1/user/modifyInfo")
    suspend fun modifyInfo(@Body jsonRequest: RequestBody): CDHttpRespData<User>

    /**
     * The config arrives as UserConfig, a type separate from User, so it can be refreshed without
     * touching the logged-in user object.
     */
    @CDResponseAnnotation
    @POST("c3/v1/user/getConfig")
    suspend fun getUserConfig(@Body jsonRequest: RequestBody): CDHttpRespData<UserConfig>

    @CDResponseAnnotation
    @POST("c3/v1/user/getBindEmailGift")
    suspend fun getBindEmailGift(@Body jsonRequest: RequestBody): CDHttpRespData<*>

    /**
     * This returns a page type, like the history endpoints below. No method here takes query or
     * path parameters, so any paging or filter values must travel inside the JSON body.
     */
    @CDResponseAnnotation
    @POST("c3/v1/user/getAutoBulkBuyBookList")
    suspend fun getAutoBulkBuyBookList(@Body jsonRequest: RequestBody): CDHttpRespData<PurchaseAutoSubscriptionPage>

    /**
     * This shares the User payload with the login calls, so a field added to User for registration
     * data is also expected by those responses.
     */
    @CDResponseAnnotation
    @POST("c3/v1/user/getRealNameRegistrationInfo")
    suspend fun getRealNameRegistrationInfo(@Body jsonRequest: RequestBody): CDHttpRespData<User>

    // 获取应用评分
    @CDResponseAnnotation
    @POST("c3/v1/user/getAppEvaluate")
    suspend fun getAppEvaluate(@Body jsonRequest: RequestBody): CDHttpRespData<AppRatingPage>

    // 发送验证码
    @CDResponseAnnotation
    @POST("c3/v1/user/sendVerifyCode")
    suspend fun sendVerifyCode(@Body jsonRequest: RequestBody): CDHttpRespData<*>

    // 验证邮件验证码
    @CDResponseAnnotation
    @POST("c3/v1/user/verifyCode")
    suspend fun verifyCode(@Body jsonRequest: RequestBody): CDHttpRespData<VerifyEmailCodeResult>

    @CDResponseAnnotation
    @POST("c3/v1/user/bindPhone")
    suspend fun bindPhone(@Body jsonRequest: RequestBody): CDHttpRespData<*>

    @CDResponseAnnotation
    @POST("c3/v1/user/readHistory")
    suspend fun getReadHistory(@Body jsonRequest: RequestBody): CDHttpRespData<ReadHistoryPage>

    @CDResponseAnnotation
    @POST("c3/v1/user/resetPassword")
    suspend fun resetPassword(@Body jsonRequest: RequestBody): CDHttpRespData<*>

    /**
     * Profile data is parsed into UserMyInfo, not User, so the two models can change
     * independently.
     */
    @CDResponseAnnotation
    @POST("c3/v1/user/myInfo")
    suspend fun getMyInfo(@Body jsonRequest: RequestBody): CDHttpRespData<UserMyInfo>

    // 绑定邮箱
    @CDResponseAnnotation
    @POST("c3/v1/user/bindEmail")
    suspend fun bindEmail(@Body jsonRequest: RequestBody): CDHttpRespData<*>

    // 登录/注册
    @CDResponseAnnotation
    @POST("c3/v1/user/loginOrRegister")
    suspend fun loginOrRegister(@Body jsonRequest: RequestBody): CDHttpRespData<User>

    /**
     * The code-request calls in this interface return an open payload. Whether a code was sent can
     * only be read from the wrapper, not from typed data.
     */
    @CDResponseAnnotation
    @POST("c3/v1/user/getLoginPhoneCode")
    suspend fun getLoginPhoneCode(@Body jsonRequest: RequestBody): CDHttpRespData<*>

    // 获取章节购买记录
    @CDResponseAnnotation
    @POST("c3/v1/user/getChapterPurchaseHistory")
    suspend fun getChapterPurchaseHistory(@Body jsonRequest: RequestBody): CDHttpRespData<PurchaseHistoryPage>

    // 获取礼物/赠送记录
    @CDResponseAnnotation
    @POST("c3/v1/reward/giftRewardRecord")
    suspend fun getGiftRewardRecord(@Body jsonRequest: RequestBody): CDHttpRespData<RewardHistoryPage>

    // 应用评价
    @CDResponseAnnotation
    @POST("c3/v1/user/writeAppEvaluate")
    suspend fun writeAppEvaluate(@Body jsonRequest: RequestBody): CDHttpRespData<Unit>

    /**
     * Phone binding takes its code from this endpoint rather than getLoginPhoneCode or
     * sendVerifyCode, because each request goes to its own path.
     */
    @CDResponseAnnotation
    @POST("c3/v1/user/getBindPhoneCode")
    suspend fun getBindPhoneCode(@Body jsonRequest: RequestBody): CDHttpRespData<*>

    // 应用评价标签列表
    @CDResponseAnnotation
    @POST("c3/v1/user/getAppEvaluateTagList")
    suspend fun getAppEvaluateTagList(@Body jsonRequest: RequestBody): CDHttpRespData<AppRatingRefreshTagPage>

    // 删除用户阅读记录
    @CDResponseAnnotation
    @POST("c3/v1/user/removeReadHistory")
    suspend fun removeReadHistory(@Body jsonRequest: RequestBody): CDHttpRespData<Unit>
}

/*
 * Holds app settings as a Gson-mapped, serializable data class, where each field's JSON key is
 * given by SerializedName and differs from the Kotlin name in several places. Every field has a
 * default, so the class can be built with no arguments. Nested config objects hold grouped
 * settings. Two computed getters turn raw values into forms ready for callers.
 */
package com.tormelin.ereader.core.business.serverconfig

import com.google.gson.annotations.SerializedName
import com.tormelin.ereader.ads.AdPlatform

import java.io.Serializable

data class ServerConfig(
    /**
     * 接口链路追踪
     */
    @SerializedName("apiNetworkTrace")
    val apiNetworkTrace: ApiNetworkTrace = ApiNetworkTrace(),

    /**
     * WebView 缓存
     */
    @SerializedName("webViewCache")
    val webViewCache: WebViewCacheConfig = WebViewCacheConfig(),

    /**
     * 我的 - 背包 URL
     */
    @SerializedName("myBackpackUrl")
    val myBackpackUrl: String = "",

    /**
     * 用户中心 - 绑定 Email URL
     */
    @SerializedName("usercenterActionBindEmail")
    val userCenterActionBindEmail: String = "",

    /**
     * 阅读 - 背景商店 URL
     */
    @SerializedName("readBackgroundShopUrl")
    val readBackgroundShopUrl: String = "",

    /**
     * 阅读 - 文件有效期
     */
    @SerializedName("readFileExpireInterval")
    val readFileExpireInterval: Float = 0f,

    /**
     * 激励视频 - 免广停留时间
     */
    @SerializedName("watchAdFreezeTime")
    val watchAdFreezeTime: Long = 10L,

    /**
     * 本地推送默认跳转地址
     */
    @SerializedName("localPushDefaultAction")
    val localPushDefaultAction: String = "",

    /**
     * 翻页最大时长 - 单位：秒
     */
    @SerializedName("maxTurnpagesTimeSec")
    val maxTurnPageTimeSec: Int = 50,

    /**
     * 后台切回到至少多久 - 开屏广告可能才弹
     */
    @SerializedName("appOpenAdIntervalAndroid")
    val appOpenAdInterval: Long = 0L,

    /**
     * Google 支付 - 订单信息上报
     */
    @SerializedName("googleOrderReport")
    val googleOrderReport: GoogleOrderReport = GoogleOrderReport(),

    /**
     * 书城 - 最近阅读消失时间
     */
    @SerializedName("bookstorewintime")
    val bookstoreRecentReadDismissTime: Int = 20,

    /**
     * APM
     */
    @SerializedName("apm")
    val apm: APMConfig = APMConfig(),

    @SerializedName("userPrivacyProtocol")
    val privacyPolicyUrl: String = "",

    @SerializedName("helpCenterFAQ")
    val userHelpCenterUrl: String = "",

    @SerializedName("userServiceProtocol")
    val termsOfServiceUrl: String = "",

    @SerializedName("autoRenewalProtocol")
    val autoRenewalAgreementUrl: String = "",

    @SerializedName("SubscriptionManageAndroid")
    val googlePlaySubscriptionManagerUrl: String = "https://play.google.com/store/account/subscriptions",

    /**
     * 金额-数值跳动
     */
    @SerializedName("amountAnimationTimeInterval")
    val amountAnimationTimeInterval: Float = 0F,

    /**
     * The ad network the app's ads come from
     */
    @SerializedName("adPlatform")
    val adPlatform: AdPlatform = AdPlatform.ADMOB,
) : Serializable {
    // Converts the page-turn limit from seconds to milliseconds, and uses 50 seconds whenever the
    // value is zero or negative. For example, 30 gives 30000 and 0 or -5 gives 50000. The value is
    // widened to Long before the multiply, so large second counts cannot overflow Int.
    val fixedMaxTurnPageTimeMillis: Long
        get() = if (maxTurnPageTimeSec <= 0) 50L * 1000L else maxTurnPageTimeSec.toLong() * 1000L

    // Yields the order-report URL only while the report's enable flag is set, and an empty string
    // otherwise.
    val googlePurchaseHistoryCallbackUrl: String
        get() {
            return if (googleOrderReport.enable)
                googleOrderReport.url
            else
                ""
        }
}

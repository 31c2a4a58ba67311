/*
 * Builds a third-party H5 payment URL for one request and opens it either in the app or through a
 * browser. It needs the pay channel configured for pay code type 15, and asks CDPay for its config
 * first when the config isn't prepared. Without that channel it tracks a diagnostic error, shows a
 * failure toast, calls PayBizManager.handlePayUnavailable and stops. Otherwise the request, user,
 * app and config values become query parameters, along with the string entries of channelExtInfo.
 * Exceptions raised while building or opening the URL are only printed, so the caller gets no sign
 * of them.
 */
package com.tormelin.ereader.repository

import android.app.Activity
import android.net.Uri
import com.tormelin.app.ereader.R
import com.tormelin.component.pay.base.CDPay
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.ereader.core.business.CDApplication
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.business.SensorsDataHelper
import com.tormelin.ereader.core.business.langresource.CDLanguageBizManager
import com.tormelin.ereader.core.business.user.UserManager
import com.tormelin.ereader.core.util.AppUtil
import com.tormelin.ereader.core.util.ToastUtil
import com.tormelin.ereader.model.PaymentTypeInfo
import com.tormelin.ereader.web.WebViewActivity
import org.json.JSONObject

internal suspend fun payH5(
    payRequestItem: PayRequestItem,
    paymentTypeInfo: PaymentTypeInfo,
    channelExtInfo: String?,
    activity: Activity
) {
    // The lookup below runs whatever this request yields, and a config that still lacks type 15
    // falls into the null branch.
    if (!CDPay.isPayConfigPrepared) {
        CDPay.requestPayConfig()
    }

    // 获取H5跳转的 pay_id 和 pay_type 参数
    val payChannelItem = CDPay.getPayChannelItemByPayCodeType(15, -1)
    // The tracked error carries the raw base64 config, the parsed merchandise list and both
    // request objects for diagnosis.
    if (payChannelItem == null) {
        // 上报错误支付数据
        SensorsDataHelper.trackError(
            "PayBizError",
            "支付xml配置中找不到H5相关支付项的配置。当前请求的支付方式为：15",
            "",
            "当前下发的未解析的配置内容为：${CDPay.cachedBase64PayConfigContent}\n解析后的数据为：${CDPay.merchandiseList}\npayRequestItem: $payRequestItem\npaymentTypeInfo: $paymentTypeInfo",
            "",
            hashMapOf()
        )

        ToastUtil.showToast(
            CDApplication.getAppContext(), R.string.pay_failed
        )
        PayBizManager.handlePayUnavailable()
        return
    }

    try {
        // 拼接请求参数
        val uriBuilder = Uri.parse(paymentTypeInfo.thirdPaymentUrl).buildUpon()
        uriBuilder.appendQueryParameter("pay_code", "${paymentTypeInfo.code}")
        uriBuilder.appendQueryParameter("pmid", paymentTypeInfo.pmId)
        uriBuilder.appendQueryParameter("money", payRequestItem.orderPrice)
        uriBuilder.appendQueryParameter("couponid", payRequestItem.couponId)
        // Sent as an empty value when no user is signed in.
        uriBuilder.appendQueryParameter("userid", UserManager.getUser()?.userId?.toString() ?: "")
        uriBuilder.appendQueryParameter("sid", UserManager.getUserSession())
        uriBuilder.appendQueryParameter("payid", payChannelItem.payId.toString())
        uriBuilder.appendQueryParameter("paytype", payChannelItem.payType.toString())

        uriBuilder.appendQueryParameter("ver", CDConfigs.protocolVersion.toString())
        uriBuilder.appendQueryParameter("mt", "4")
        uriBuilder.appendQueryParameter(
            "appver", AppUtil.getVersionName(
                CDApplication.getApplication()
            )
        )
        uriBuilder.appendQueryParameter("x", CDConfigs.getProductX())
        uriBuilder.appendQueryParameter("corever", "3") // 固定值 3
        uriBuilder.appendQueryParameter("uniqueappid", CDConfigs.uniqueAppId.toString())
        uriBuilder.appendQueryParameter(
            "langid", CDLanguageBizManager.currentLangId.toString()
        )
        uriBuilder.appendQueryParameter(
            "configver", CDConfigs.payRechargeItemConfigVersion.toString()
        )

        uriBuilder.appendQueryParameter("payconfigid", payRequestItem.payConfigId.toString())
        uriBuilder.appendQueryParameter("shopitemid", payRequestItem.shopItemId)
        // 拼接json格式的扩展参数
        if (!channelExtInfo.isNullOrBlank()) {
            try {
                // A string that isn't a JSON object throws here. The catch below then drops the
                // extra parameters, but the URL is still built and opened.
                val json = JSONObject(channelExtInfo)
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // optString turns numbers and booleans into text, and blank values are
                    // skipped.
                    val value = json.optString(key, "")
                    if (!value.isNullOrBlank()) {
                        // appendQueryParameter adds a value rather than replacing one, so a key
                        // equal to an earlier name such as money puts a second value in the URL.
                        uriBuilder.appendQueryParameter(key, value)
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        // 金额单位为分
        uriBuilder.appendQueryParameter(
            "Amount", Math.round((payRequestItem.orderPrice.toDoubleOrNull() ?: 0.0) * 100).toString()
        )
        // The Amount parameter just above is orderPrice in cents: "9.99" times 100 is 998.999...,
        // which rounds to 999, and a price that won't parse gives 0.
        uriBuilder.appendQueryParameter("PackageId", payRequestItem.paySource)
        uriBuilder.appendQueryParameter("CustomData", payRequestItem.payCustomData)
        uriBuilder.appendQueryParameter("ItemId", payRequestItem.itemId)
        uriBuilder.appendQueryParameter(
            "ExtInfo",
            "${CDApplication.getApplication().packageName}|${payRequestItem.itemId}"
        ) // 包名|内购项ID

        if (!CDConfigs.sendId.isNullOrBlank()) {
            uriBuilder.appendQueryParameter("sendid", CDConfigs.sendId)
        }

        val payUrl = uriBuilder.toString()

        // For type 1, AppUtil.tryOpenUrl is tried first, falling back to the in-app
        // WebViewActivity when it returns false. Any other type goes to AppUtil.openInBrowser.
        if (paymentTypeInfo.payLinkPageType == 1) {
            if (!AppUtil.tryOpenUrl(activity, payUrl)) {
                WebViewActivity.start(activity, payUrl)
            }
        } else {
            AppUtil.openInBrowser(activity, payUrl)
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}

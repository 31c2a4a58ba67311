package com.tormelin.component.pay.base

import android.app.Activity
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tormelin.component.pay.base.model.CDComponentPayConfigs
import com.tormelin.component.pay.base.model.PayChannelItem
import com.tormelin.component.pay.base.model.PayReportMessage
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.component.pay.google.GooglePayManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * Entry point of the pay component. Orders, the pay config and order reports go to the pay server
 * at the configs' base URL ("cdpay/…"). Of the native pay channels only the Play store one is in
 * this build; the others fail at once. Callbacks come on the main thread.
 */
object CDPay {

    const val TAG = "CDPay"

    /** Pay code of the Play store channel. */
    internal const val PAY_CODE_GOOGLE = 12

    /** Native pay codes whose SDKs are not in this build. */
    private val UNAVAILABLE_PAY_CODES = setOf(3, 14, 24)

    /** failed() codes of this component; see IPayCallback.failed. */
    internal const val ERROR_NOT_INITIALIZED = 1001
    internal const val ERROR_CHANNEL_UNAVAILABLE = 1002
    internal const val ERROR_CREATE_ORDER = 1003
    internal const val ERROR_NOT_CONFIRMED = 1004

    /** Tag of the report messages about failures. */
    internal const val TAG_ERROR = "PayBizError"

    @Volatile
    internal var configs: CDComponentPayConfigs? = null
        private set
    @Volatile
    private var initCallback: CDPayInitCallback? = null
    @Volatile
    private var rechargeItemConfigVersion = ""
    @Volatile
    private var blackItemList: List<Int> = emptyList()

    /** Kept for the Huawei channel, whose SDK is not in this build. */
    @Volatile
    private var huaweiPayPublicKey = ""

    /** True once requestPayConfig has loaded the pay server's config. */
    @Volatile
    var isPayConfigPrepared = false
        private set

    /** The pay config as the server sent it (base64 of its channel list). */
    @Volatile
    var cachedBase64PayConfigContent: String? = null
        private set

    /** The pay config's channels. */
    @Volatile
    var merchandiseList: List<PayChannelItem> = emptyList()
        private set

    /** Pay-page orders whose caller left a CDPayCallback, by order id. */
    private val openOrders = ConcurrentHashMap<String, CDPayCallback>()

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun setRechargeItemConfigVersion(version: String) {
        rechargeItemConfigVersion = version
    }

    fun init(configs: CDComponentPayConfigs, callback: CDPayInitCallback) {
        this.configs = configs
        initCallback = callback
    }

    fun setHuaweiPayPublicKey(key: String) {
        huaweiPayPublicKey = key
    }

    /** Pay codes the app shows no native price for; they do not count as native pay. */
    fun setBlackItemList(list: List<Int>) {
        blackItemList = list.toList()
    }

    fun isNativePay(payCode: Int): Boolean =
        (payCode == PAY_CODE_GOOGLE || payCode in UNAVAILABLE_PAY_CODES) && payCode !in blackItemList

    /** Passes a report message to the callback given to init. */
    fun notifyReceiveReportMessage(message: PayReportMessage) {
        initCallback?.onReceiveReportMessage(message)
    }

    /**
     * Loads the pay config from the pay server; false when it cannot (the old config, if any, is
     * kept).
     */
    suspend fun requestPayConfig(): Boolean {
        val configs = configs ?: return false
        return withContext(Dispatchers.IO) {
            try {
                val data = PayHttp.post(url(configs, "cdpay/getConfig"), commonQuery(configs))
                val content = data.get("content").asString
                val json = String(Base64.decode(content, Base64.DEFAULT), Charsets.UTF_8)
                merchandiseList = Gson().fromJson(json, Array<PayChannelItem>::class.java).toList()
                cachedBase64PayConfigContent = content
                isPayConfigPrepared = true
                true
            } catch (e: Exception) {
                report("requestPayConfig failed: $e")
                false
            }
        }
    }

    /** The config's channel with this pay code and pay type (-1: any type), or null. */
    fun getPayChannelItemByPayCodeType(payCode: Int, payType: Int): PayChannelItem? =
        merchandiseList.firstOrNull { it.payCode == payCode && (payType == -1 || it.payType == payType) }

    /**
     * Creates a pay-page order on the pay server and hands its pay page to callback.
     */
    fun requestThirdPayUrl(
        channelExtInfo: String?,
        currencyCode: String?,
        priceAmountMicros: Long?,
        item: PayRequestItem,
        callback: PayCreateOrderCallback
    ) {
        val configs = configs
        if (configs == null) {
            callback.onFail("$ERROR_NOT_INITIALIZED", "pay module not initialised")
            return
        }
        scope.launch {
            val extra = mapOf(
                "ext" to channelExtInfo,
                "currency" to currencyCode,
                "priceMicros" to priceAmountMicros?.toString()
            )
            val order = try {
                withContext(Dispatchers.IO) { createOrder(configs, null, item, extra) }
            } catch (e: Exception) {
                report("requestThirdPayUrl failed: $e")
                callback.onFail("$ERROR_CREATE_ORDER", null)
                return@launch
            }
            callback.onSuccess(order.payUrl) { openOrders[order.orderId] = it }
        }
    }

    /**
     * Pays for item through the native channel payCode. The Play store channel runs its purchase
     * flow; any other code fails.
     */
    fun pay(activity: Activity, payCode: Int, item: PayRequestItem, callback: IPayCallback) {
        when {
            configs == null ->
                callback.failed(ERROR_NOT_INITIALIZED, PayReportMessage(TAG_ERROR, "pay module not initialised"))
            payCode == PAY_CODE_GOOGLE -> GooglePayManager.pay(activity, item, callback)
            else -> callback.failed(
                ERROR_CHANNEL_UNAVAILABLE,
                PayReportMessage(TAG_ERROR, "pay code $payCode: channel unavailable in this build")
            )
        }
    }

    /**
     * Asks the store for the local prices of these products; ids may be "product:basePlan".
     */
    fun requestGooglePurchaseMonetization(
        inAppIds: ArrayList<String>,
        subsIds: ArrayList<String>,
        callback: IPurchaseMonetizationCallback
    ) {
        scope.launch {
            val inApp = GooglePayManager.queryMonetization(inAppIds, false)
            val subs = GooglePayManager.queryMonetization(subsIds, true)
            callback.onResult(inApp, subs)
        }
    }

    /**
     * Asks the pay server about the pay-page orders that have a CDPayCallback and tells those that
     * are paid.
     */
    fun checkPayStatus() {
        val configs = configs ?: return
        if (openOrders.isEmpty()) return
        scope.launch {
            for ((orderId, callback) in openOrders.entries.toList()) {
                val paid = try {
                    withContext(Dispatchers.IO) {
                        PayHttp.post(url(configs, "cdpay/orderStatus"), mapOf("orderId" to orderId))
                    }.get("paid")?.asBoolean == true
                } catch (e: Exception) {
                    report("checkPayStatus $orderId failed: $e")
                    false
                }
                if (paid && openOrders.remove(orderId, callback)) callback.onPaid(orderId)
            }
        }
    }

    /** An order on the pay server: its pay page and the address its purchase is reported to. */
    internal class ServerOrder(val orderId: String, val payUrl: String, val reportUrl: String)

    /** Creates an order on the pay server (blocking). Throws when it cannot. */
    internal fun createOrder(
        configs: CDComponentPayConfigs,
        payCode: Int?,
        item: PayRequestItem,
        extra: Map<String, String?> = emptyMap()
    ): ServerOrder {
        val query = commonQuery(configs) + mapOf(
            "merchandiseName" to configs.merchandiseName,
            "payCode" to payCode?.toString(),
            "itemId" to item.itemId,
            "shopItemId" to item.shopItemId,
            "payConfigId" to item.payConfigId.toString(),
            "price" to item.orderPrice,
            "couponId" to item.couponId,
            "paySource" to item.paySource,
            "customData" to item.payCustomData
        ) + extra
        val data = PayHttp.post(url(configs, "cdpay/createOrder"), query)
        return ServerOrder(data.string("orderId"), data.string("payUrl"), data.string("reportUrl"))
    }

    internal fun report(text: String, tag: String = TAG_ERROR) {
        notifyReceiveReportMessage(PayReportMessage(tag, text))
    }

    private fun commonQuery(configs: CDComponentPayConfigs) = mapOf(
        "appId" to configs.appId,
        "version" to configs.version,
        "merchandiseId" to configs.merchandiseId,
        "configVersion" to rechargeItemConfigVersion,
        "coreVersion" to configs.coreVersion.toString()
    )

    private fun url(configs: CDComponentPayConfigs, path: String) = configs.baseUrl.trimEnd('/') + "/" + path

    private fun JsonObject.string(name: String): String =
        get(name)?.takeUnless { it.isJsonNull }?.asString?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("the pay server's order has no $name")
}

/*
 * Runs the app's payment flow on top of the CDPay module. The module is set up lazily once, then
 * the server's SKU list and the store's localized prices are cached in memory. Those caches decide
 * which pay channels count as native and how prices are shown. Data moves in a chain:
 * updateSkuList fetches the SKU page under skuListMutex, which asks CDPay for local prices, whose
 * callback rebuilds the two price maps under localPriceMutex. The price formatters read
 * skuListPage and the maps without taking either lock. On the payment side, payByServerCode picks
 * native pay, an H5 pay page or a third-party pay URL, and each outcome is shown by toasts,
 * event-bus posts and analytics events.
 */
package com.tormelin.ereader.repository

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.collection.ArrayMap
import com.tormelin.app.ereader.R
import com.tormelin.component.pay.base.CDPay
import com.tormelin.component.pay.base.CDPayCallback
import com.tormelin.component.pay.base.CDPayInitCallback
import com.tormelin.component.pay.base.IPayCallback
import com.tormelin.component.pay.base.IPurchaseMonetizationCallback
import com.tormelin.component.pay.base.PayCreateOrderCallback
import com.tormelin.component.pay.base.model.CDComponentPayConfigs
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.component.pay.base.model.PurchaseItemMonetization
import com.tormelin.component.widgets.dialog.SimpleProgressDialog
import com.tormelin.ereader.core.business.CDApplication
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.business.SensorsDataAnalyticsUtil
import com.tormelin.ereader.core.business.SensorsDataHelper
import com.tormelin.ereader.core.business.SensorsDataReportParam
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.core.business.serverconfig.ServerConfigManager
import com.tormelin.ereader.core.kt.coroutine.CoroutineUtil
import com.tormelin.ereader.core.util.LogEx
import com.tormelin.ereader.core.util.ToastUtil
import com.tormelin.ereader.model.CoinShopPage
import com.tormelin.ereader.model.DailyCoinsBundlePage
import com.tormelin.ereader.model.LocalRechargeResult
import com.tormelin.ereader.model.LocalRechargeOrderStatusResult
import com.tormelin.ereader.model.PaymentTypeInfo
import com.tormelin.ereader.model.RechargeDetainmentInfo
import com.tormelin.ereader.model.RechargeOrderStatusResult
import com.tormelin.ereader.model.RechargeVipsCardItemListPage
import com.tormelin.ereader.model.RefreshRechargeRecommendInfo
import com.tormelin.ereader.model.ReturnReadRechargeRecommendPage
import com.tormelin.ereader.model.SkuListPage
import com.tormelin.ereader.model.SkuLocalPriceItem
import com.tormelin.ereader.pay.RechargeShopActivity
import com.tormelin.ereader.report.base.ReportManager
import com.tormelin.ereader.repository.biz.ReadBookDataManager
import com.tormelin.ereader.sharedprefs.AppPreferencesHelper
import com.tormelin.ereader.util.ActivityStartManager
import com.tormelin.ereader.web.WebUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import java.text.NumberFormat
import java.util.Currency
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * @description 支付业务管理
 */
object PayBizManager {

    /**
     * Latest SKU page from the server; stays null until a refresh succeeds. It is written under
     * skuListMutex but read without it by isNativePay, getLocalizedPrice, getFormattedPriceByRate
     * and requestGooglePlayLocalPrice.
     */
    private var skuListPage:SkuListPage? = null
    /**
     * Serializes SKU refreshes, so two overlapping updateSkuList calls cannot interleave the page,
     * the version and the black list.
     */
    private val skuListMutex = Mutex()

    /**
     * Volatile so the unlocked fast-path check in ensurePayModuleInit sees the true written by
     * another thread inside the synchronized block.
     */
    @Volatile
    private var payModuleInitialized = false
    private val payModuleLock = Any()
    /**
     * Double-checked init. The outer check skips locking once done, and the inner one stops two
     * racing threads from both calling CDPay.init. Every pay entry point calls this first, so
     * callers need no set-up order.
     */
    private fun ensurePayModuleInit() {
        if (payModuleInitialized) return
        synchronized(payModuleLock) {
            if (!payModuleInitialized) {
                CDPay.setRechargeItemConfigVersion(CDConfigs.payRechargeItemConfigVersion)
                // The item config version is set before init, and the Google purchase history
                // callback URL is read from the server config at this moment, so a later change to
                // that config does not reach CDPay.
                CDPay.init(
                    CDComponentPayConfigs(
                        3,
                        CDConfigs.payBaseUrl,
                        CDConfigs.payAppId,
                        CDConfigs.payVersion,
                        CDConfigs.payMerchandiseId,
                        CDApplication.appContext().getString(R.string.module_pay_merchandise_name),
                        ServerConfigManager.serverConfig.googlePurchaseHistoryCallbackUrl
                    ),
                    ensurePayModuleInitCallback()
                )
                CDPay.setHuaweiPayPublicKey(CDApplication.appContext().getString(R.string.huawei_pay_public_key))
                // Set only after all three CDPay calls return; if any of them throws, the flag
                // stays false and the next caller tries the whole set-up again.
                payModuleInitialized = true
            }
        }
    }

    fun checkPayStatus() {
        ensurePayModuleInit()
        CDPay.checkPayStatus()
    }

    fun updateSkuList() {
        // Fire-and-forget: returns at once, and the page and price maps fill in later, so readers
        // right after this call may still see old or empty data.
        CoroutineUtil.globalIOCoroutineScope.launch { updateSkuListTask() }
    }

    private suspend fun updateSkuListTask() {
        skuListMutex.withLock {
            try {
                // A null data field sets skuListPage to null, which makes isNativePay false for
                // every code until a later refresh succeeds.
                skuListPage = requestSkuListResult().data
                // A null or blank server version falls back to the locally stored one; for example
                // "" becomes AppPreferencesHelper.locallyDataVersion, while a non-blank value is
                // kept as is.
                CDConfigs.paySkuListVersion = skuListPage?.skuListVersion.takeUnless { it.isNullOrBlank() }
                    ?: AppPreferencesHelper.locallyDataVersion

                // With no page, the black list is set to empty, clearing whatever an earlier
                // refresh had set.
                CDPay.setBlackItemList(skuListPage?.blackItemList ?: listOf())
                // Runs inside the SKU lock, but the price callback launches its own coroutine, so
                // the price maps are rebuilt after this lock is released.
                requestGooglePlayLocalPrice()
            } catch (e: Exception) {
                LogEx.v(CDPay.TAG, "updateSkuList-error:${e.message}")
            }
        }
    }

    suspend fun requestPayConfig(): Boolean {
        // Init must come first, since the config request is made through the CDPay module.
        ensurePayModuleInit()
        return CDPay.requestPayConfig()
    }

    /**
     * Store prices keyed by product id, one map for one-time products and one for subscriptions.
     * Every lookup tries the in-app map first, so an id in both resolves to its in-app entry.
     */
    private val inAppPriceMap = ArrayMap<String, SkuLocalPriceItem>()
    private val subsPriceMap = ArrayMap<String, SkuLocalPriceItem>()
    private val localPriceMutex = Mutex()
    /**
     * Moves the price rebuild onto the global IO scope, so the CDPay callback thread returns at
     * once.
     */
    private fun updateLocalPrice(
        inappItemList: ArrayList<PurchaseItemMonetization>,
        subsAppItemList: ArrayList<PurchaseItemMonetization>
    ) {
        CoroutineUtil.globalIOCoroutineScope.launch {
            updateLocalPriceTask(inappItemList, subsAppItemList)
        }
    }
    private suspend fun updateLocalPriceTask(
        inappItemList: ArrayList<PurchaseItemMonetization>,
        subsAppItemList: ArrayList<PurchaseItemMonetization>
    ) {
        // Each call replaces the whole price set. Readers do not hold this lock, so one reading
        // between clear and refill finds no entry and returns its fallback string.
        localPriceMutex.withLock {
            inAppPriceMap.clear()
            subsPriceMap.clear()
            // For a duplicate id within one list, the later item wins.
            inappItemList.forEach { item ->
                inAppPriceMap[item.id] = SkuLocalPriceItem(
                    item.id,
                    item.price,
                    item.priceCurrencyCode,
                    item.priceAmountMicros,
                    item.title
                )
            }

            subsAppItemList.forEach { item ->
                subsPriceMap[item.id] = SkuLocalPriceItem(
                    item.id,
                    item.price,
                    item.priceCurrencyCode,
                    item.priceAmountMicros,
                    item.title
                )
            }
        }
    }

    fun openRechargeShop(
        activity: Activity?,
        pageSource: String = "",
        bookId: String = "",
        sendId: String = "",
        rechargeTarget:Int = -1
    ) {
        // rechargeTarget defaults to -1 and the strings to empty; all are passed through
        // unchanged.
        RechargeShopActivity.start(activity, pageSource, bookId, sendId,rechargeTarget)
    }

    fun checkNativePay(payServerCode:Int):Boolean {
        // Asks CDPay, whereas isNativePay decides from the server SKU page, so the two can
        // disagree for the same code.
        return CDPay.isNativePay(payServerCode)
    }

    fun isNativePay(payServerCode: Int): Boolean {
        // False until a SKU page exists and its localized-currency flag is non-zero (a null flag
        // counts as 0). After that, the result is true unless the code is black-listed: with flag
        // 1 and black list [12], code 12 gives false and 14 gives true.
        if (skuListPage == null || (skuListPage?.isShowLocalizedCurrency() ?: 0) == 0) return false
        return !skuListPage!!.blackItemList.contains(payServerCode)
    }

    /**
     * Create-order callback for the third-party URL path. It owns the progress dialog and
     * dismisses it in both outcomes.
     */
    private fun payH5WithCreateOrderCallback(
        sensorsDataReportParam: SensorsDataReportParam?,
        dialog: SimpleProgressDialog,
        activity: Activity,
        paymentTypeInfo: PaymentTypeInfo?,
        requestCode: Int
    ) = object : PayCreateOrderCallback {
        override fun onSuccess(payUrl: String?, setPayResultCallback: (CDPayCallback) -> Unit) {
            sensorsDataReportParam?.let {
                SensorsDataAnalyticsUtil.trackOrderRequestSuccess(
                    it.copyAndPutPaymentMethodValue()
                )
            }
            dialog.dismiss()
            // With no page to open, the result callback is handed back to CDPay through
            // setPayResultCallback rather than attached to a web page.
            if (payUrl.isNullOrBlank()) {
                ToastUtil.showToast(CDApplication.getAppContext(), R.string.pay_tip_create_order_fail)
                setPayResultCallback(getPayResultCallback(activity, paymentTypeInfo))
            } else {
                try {
                    // The in-app web page carries the result callback, so a payment completed
                    // there is announced by getPayResultCallback.
                    WebUtils.openWebActivity(
                        activity,
                        payUrl,
                        getPayResultCallback(activity, paymentTypeInfo),
                        requestCode
                    )
                } catch (e: Exception) {
                    ToastUtil.showToast(CDApplication.getAppContext(), R.string.pay_tip_create_order_fail)
                    setPayResultCallback(getPayResultCallback(activity, paymentTypeInfo))
                }
            }
        }

        override fun onFail(errorCode: String?, errorMessage: String?) {
            dialog.dismiss()
            // Shows the server's message when present, otherwise the generic create-order failure
            // text.
            ToastUtil.showToast(CDApplication.getAppContext(), errorMessage ?: R.string.pay_tip_create_order_fail)
        }
    }

    private fun payWithThirdPartyUrl(
        activity: Activity?,
        requestCode: Int,
        payRequestItem: PayRequestItem?,
        paymentTypeInfo: PaymentTypeInfo?,
        channelExtInfo: String?,
        rechargeTarget: Int,
        rechargeExtParam: String?,//useless
        sensorsDataReportParam: SensorsDataReportParam?,
    ) {
        ensurePayModuleInit()
        // Without an activity or item, the event posted here lets listeners drop their pending H5
        // recharge item; no dialog is shown.
        if (activity == null || payRequestItem == null) {
            removeLocalH5RechargeRequestItem()
            return
        }

        // Currency code and micros come from the cached store prices; with no entry, both are sent
        // as null.
        val skuItem = inAppPriceMap[payRequestItem.itemId] ?: subsPriceMap[payRequestItem.itemId]

        // Dismissed only by the create-order callback, so it stays up until CDPay answers.
        val dialog = SimpleProgressDialog(activity)
        dialog.show()
        CDPay.requestThirdPayUrl(
            channelExtInfo, skuItem?.priceCurrencyCode, skuItem?.priceAmountMicros, payRequestItem,
            payH5WithCreateOrderCallback(sensorsDataReportParam, dialog, activity, paymentTypeInfo, requestCode)
        )
    }

    private fun payH5(
        activity: Activity?,
        requestCode: Int,
        payRequestItem: PayRequestItem?,
        paymentTypeInfo: PaymentTypeInfo?,
        channelExtInfo: String?,
        rechargeTarget: Int,//useless
        rechargeExtParam: String?,//useless
    ) {
        ensurePayModuleInit()
        // All three are needed below; if any is missing, the pending H5 item is removed as in
        // payWithThirdPartyUrl.
        if (activity == null || payRequestItem == null || paymentTypeInfo == null) {
            removeLocalH5RechargeRequestItem()
            return
        }

        // Main scope, because after the suspension the task shows toasts and starts activities.
        CoroutineUtil.mainCoroutineScope().launch {
            payH5Task(payRequestItem, paymentTypeInfo, channelExtInfo, activity, requestCode)
        }
    }

    /**
     * Creates the order and then opens its pay page. Analytics are tracked only for single items,
     * and any exception ends in the generic failure toast.
     */
    private suspend fun payH5Task(
        payRequestItem: PayRequestItem,
        paymentTypeInfo: PaymentTypeInfo,
        channelExtInfo: String?,
        activity: Activity,
        requestCode: Int
    ) {
        try {
            var sensorsDataReportParam: SensorsDataReportParam? = null
            // A blank itemId marks a package, so no report param is built and both tracking calls
            // below are skipped.
            if (payRequestItem.itemId.isNotBlank()) {
                sensorsDataReportParam = SensorsDataReportParam(
                    payRequestItem.pageSource ?: "",
                    payRequestItem,
                    paymentTypeInfo.payServerCode,
                    -1
                )
                sensorsDataReportParam.monetizationCurrencyType =
                    payRequestItem.monetizationCurrencyType

                SensorsDataHelper.track(
                    "orderRequest",
                    sensorsDataReportParam.copyAndPutPaymentMethodValue()
                )
            }
            // Suspends until CDPay calls back; null means the order could not be created.
            val payUrl = requestCreateOrderH5Result(payRequestItem, channelExtInfo)
            sensorsDataReportParam?.let {
                SensorsDataAnalyticsUtil.trackOrderRequestSuccess(
                    it.copyAndPutPaymentMethodValue()
                )
            }


            if (payUrl.isNullOrBlank()) {
                ToastUtil.showToast(CDApplication.getAppContext(), R.string.pay_tip_create_order_fail)
                return
            }

            // Packages are posted on the event bus so RechargePackageManager's listeners see the
            // item the order was created for.
            if (payRequestItem.itemId.isBlank()) {//套餐
                LiveEventBus.get<PayRequestItem>(RechargePackageManager.UPDATE_PAY_REQUEST_ITEM)
                    .post(payRequestItem)
            } else {//单品
                sensorsDataReportParam?.currencyType = payRequestItem.currencyType
                sensorsDataReportParam?.price = payRequestItem.orderPrice.toDouble()
            }

            // The external browser is used only for URLs some app can open and whose domain is not
            // ignored. That path passes no result callback, so success there is not announced by
            // getPayResultCallback.
            if (canOpenExternalUrl(activity, payUrl) && !WebUtils.isDomainIgnored(
                    activity,
                    payUrl
                )
            ) {
                ActivityStartManager.openExternalWeb(activity, payUrl, true, true)
            } else {
                // The in-app web page gets the result callback and requestCode, so the calling
                // activity can learn the outcome.
                WebUtils.openWebActivity(
                    activity,
                    payUrl,
                    getPayResultCallback(activity, paymentTypeInfo),
                    requestCode
                )
            }

        } catch (e: Exception) {
            ToastUtil.showToast(CDApplication.getAppContext(), R.string.pay_tip_create_order_fail)
        }
    }

    private fun canOpenExternalUrl(activity: Activity, targetUrl: String?): Boolean {
        if (targetUrl.isNullOrBlank()) {
            return false
        }
        return try {
            val parsedUri = Uri.parse(targetUrl)
            val scheme = parsedUri.scheme
            if (scheme == "http" || scheme == "https") {
                return true
            }
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(targetUrl)
            val resolveActivity = intent.resolveActivity(activity.packageManager)
            val shortComponentName =
                if (resolveActivity != null) resolveActivity.toShortString() else null
            // The platform's fallback component counts as no real handler.
            !(shortComponentName.isNullOrBlank() || "{com.android.fallback/com.android.fallback.Fallback}" == shortComponentName)
        } catch (th: Throwable) {
            false
        }
    }


    /**
     * Native pay entry point. It turns payType into a CDPay server code, remembers the choice, and
     * hands payment to CDPay with a callback that owns the progress dialog.
     */
    fun pay(
        activity: Activity?,
        payRequestItem: PayRequestItem?,
        payType: Int = 0,
        rechargeTarget: Int = -1,
        rechargeExtParam: String = "",
        pageSource: String = "",
        bookId: String = "",
        activityId: String = "",
        sensorsDataReportParam: SensorsDataReportParam? = null
    ) {
        ensurePayModuleInit()
        payRequestItem?.run {
            // Runs before the activity checks, so the add-to-cart report is sent even when the
            // payment is then abandoned.
            ReportManager.reportAFAddToCartEvent(bookId, this.orderPrice)
        }

        if (activity == null) {
            return
        }

        if (payRequestItem == null || activity.isDestroyed || activity.isFinishing) {
            return
        }

        // payType 0 means reuse the last saved type. If none was saved, the default is 3 abroad
        // and 1 otherwise: payType 0, nothing saved, abroad gives 3, which maps to code 12 below.
        val payTypeInt = if (payType == 0) {
            var tempPayType = AppPreferencesHelper.preferences.getInt("lastPayType", 0);
            if (tempPayType == 0) tempPayType = if (CDConfigs.isAbroad()) 3 else 1
            tempPayType
        } else payType

        // Saved even when it is a value the mapping below does not know, so the next payType 0
        // reuses that same value.
        AppPreferencesHelper.preferences.putInt("lastPayType", payTypeInt)

        // Mirrors payByServerCode: 1↔14, 2↔3, 3↔12, 4↔24. Any other type, e.g. 7, falls back to 12
        // abroad or 14 at home.
        val payServerCode = when (payTypeInt) {
            1 -> 14
            2 -> 3
            3 -> 12
            4 -> 24
            else -> if (CDConfigs.isAbroad()) 12 else 14
        }

        // Handed to the pay callback, which is in charge of dismissing it.
        val dialog = SimpleProgressDialog(activity)
        dialog.show()
        CDPay.pay(
            activity,
            payServerCode,
            payRequestItem,
            payCallback(
                sensorsDataReportParam,
                activity,
                payRequestItem,
                payType,
                rechargeTarget,
                rechargeExtParam,
                pageSource,
                bookId,
                activityId,
                dialog
            )
        )
    }

    /**
     * The event name must match the string the listeners subscribe to.
     */
    private fun removeLocalH5RechargeRequestItem() {
        LiveEventBus.get<Unit>("removeLocalH5RechargeRequestItem").post(Unit)
    }

    suspend fun checkRechargeOrderStatus(
        customData: String,
        rechargeTarget: Int,
        rechargeExtParam: String,
        isRetry: Boolean
    ): LocalRechargeOrderStatusResult = withContext(Dispatchers.IO) {
        // Runs the status request on the IO dispatcher, so callers may suspend from the main
        // thread.
        checkRechargeOrderStatusRequest(customData, rechargeTarget, rechargeExtParam, isRetry)
    }

    /**
     * The four known codes turn back into payType values and go through pay, with activityId left
     * at its empty default. Other codes are routed by paymentTypeInfo. Unspecified means pay with
     * type 0, the last saved type. H5 goes to payH5 and anything else to payWithThirdPartyUrl,
     * both with payParam as the channel info.
     */
    fun payByServerCode(
        activity: Activity?,
        requestCode: Int,
        payServerCode: Int,
        payRequestItem: PayRequestItem,
        paymentTypeInfo: PaymentTypeInfo,
        rechargeTarget: Int = -1,
        rechargeExtParam: String = "",
        pageSource: String = "",
        bookId: String = "",
        sensorsDataReportParam: SensorsDataReportParam? = null
    ) {
        if (activity == null) {
            return
        }
        // Round trip: code 12 becomes payType 3 here, and pay maps 3 back to 12.
        when (payServerCode) {
            3 -> {
                pay(
                    activity,
                    payRequestItem,
                    2,
                    rechargeTarget,
                    rechargeExtParam,
                    pageSource,
                    bookId,
                    sensorsDataReportParam = sensorsDataReportParam
                )
            }
            12 -> {
                pay(
                    activity,
                    payRequestItem,
                    3,
                    rechargeTarget,
                    rechargeExtParam,
                    pageSource,
                    bookId,
                    sensorsDataReportParam = sensorsDataReportParam
                )
            }
            14 -> {
                pay(
                    activity,
                    payRequestItem,
                    1,
                    rechargeTarget,
                    rechargeExtParam,
                    pageSource,
                    bookId,
                    sensorsDataReportParam = sensorsDataReportParam
                )
            }
            24 -> {
                pay(
                    activity,
                    payRequestItem,
                    4,
                    rechargeTarget,
                    rechargeExtParam,
                    pageSource,
                    bookId,
                    sensorsDataReportParam = sensorsDataReportParam
                )
            }
            else -> {
                // Unlike the other branches, no sensorsDataReportParam is lost here, but payH5
                // below does not take one and builds its own for single items.
                if (paymentTypeInfo.isUnspecified()) {
                    pay(
                        activity,
                        payRequestItem,
                        0,
                        rechargeTarget,
                        rechargeExtParam,
                        pageSource,
                        bookId,
                        sensorsDataReportParam = sensorsDataReportParam
                    )
                } else if (paymentTypeInfo.isH5()) {
                    payH5(
                        activity,
                        requestCode,
                        payRequestItem,
                        paymentTypeInfo,
                        paymentTypeInfo.payParam,
                        rechargeTarget,
                        rechargeExtParam
                    )
                } else {
                    payWithThirdPartyUrl(
                        activity,
                        requestCode,
                        payRequestItem,
                        paymentTypeInfo,
                        paymentTypeInfo.payParam,
                        rechargeTarget,
                        rechargeExtParam,
                        sensorsDataReportParam
                    )
                }
            }
        }
    }

    suspend fun getRechargeOrderStatusResult(orderId: String, customData: String): RequestResult<RechargeOrderStatusResult> =
        withContext(Dispatchers.IO) {
            // IO-dispatched wrapper over the order status request.
            rechargeOrderStatusResultRequest(orderId, customData)
        }

    fun handleRechargeDetainment(
        activity: Activity?,
        payRequestItem: PayRequestItem?,
        payType: Int,
        rechargeTarget: Int,
        rechargeExtParam: String,
        pageSource: String,
        bookId: String,
        activityId: String
    ) {
        // Main scope, since the detainment task takes the activity and may start payment on it.
        CoroutineUtil.mainCoroutineScope().launch {
            handleRechargeDetainmentTask(
                payRequestItem,
                pageSource,
                bookId,
                activityId,
                activity,
                payType,
                rechargeTarget,
                rechargeExtParam
            )
        }
    }

    suspend fun getReturnRechargeRecommendPage(bookId: String): RequestResult<ReturnReadRechargeRecommendPage> =
        withContext(Dispatchers.IO) {
            // Each of these wrappers only moves its request onto the IO dispatcher and returns the
            // RequestResult unchanged.
            returnRechargeRecommendPageRequest(bookId)
        }

    suspend fun getRechargeVipsCardItemList(referer:String,pageSource:String,bookId:String): RequestResult<RechargeVipsCardItemListPage> =
        withContext(Dispatchers.IO) { rechargeVipsCardItemListRequest(referer,pageSource,bookId) }

    suspend fun refreshRechargeRecommendInfo(costKey:String,type:Int): RequestResult<RefreshRechargeRecommendInfo> =
        withContext(Dispatchers.IO) { refreshRechargeRecommendInfoRequest(costKey, type) }

    /**
     * 上报商品曝光
     */
    suspend fun reportProductExposure(costKeysString: String): RequestResult<*> =
        withContext(Dispatchers.IO) { productExposureRequest(costKeysString) }

    suspend fun getRechargeDetainment(shopItemId:String,price:String,couponId:String,pageSource:String,bookId:String,activityId:String): RequestResult<RechargeDetainmentInfo> =
        withContext(Dispatchers.IO) { rechargeDetainmentRequest(couponId,shopItemId,price,pageSource,bookId,activityId) }

    /**
     * Returns "" when the SKU page turns localized currency off or when no cached entry exists.
     * With no page yet it still looks up the maps, unlike isNativePay.
     */
    fun getLocalizedPrice(itemId:String): String {
        try {
            if (skuListPage != null && skuListPage!!.isShowLocalizedCurrency() == 0)
                return ""
            return inAppPriceMap[itemId]?.priceLocal ?: subsPriceMap[itemId]?.priceLocal ?: ""
        } catch (_:Exception) {
            return ""
        }
    }

    /**
     * 格式化价格（国家化）
     * @param itemId 商品id
     * @param priceStr 原价
     * @param ratio 货币转换比例
     * @param payServerCode 支付渠道
     * @param needConcat 是否需要拼接，根据sku详情中的title字段
     * @return 格式化后的价格字符串
     */
    fun formatPriceWithRatio(itemId: String,priceStr: String,ratio: Float,payServerCode: Int,needConcat: Boolean = false): String {
        // Gives back priceStr unless the channel is native and the ratio is positive. Example:
        // 9990000 micros at ratio 2 gives 9990000*2/1000000 = 19.98, shown as "$19.98" for USD in
        // an en-US default locale.
        if (!isNativePay(payServerCode) || ratio <= 0f)
            return priceStr

        try {
            val skuItem = inAppPriceMap[itemId] ?: subsPriceMap[itemId]
            if (skuItem != null) {
                try {
                    // An unknown or null currency code throws here and the original priceStr is
                    // returned.
                    val localCurrency = Currency.getInstance(skuItem.priceCurrencyCode)
                    val numberFormat = NumberFormat.getCurrencyInstance()
                    numberFormat.currency = localCurrency
                    numberFormat.maximumFractionDigits = 2
                    val localPrice = skuItem.priceAmountMicros * ratio / 1000000
                    val formattedPrice = numberFormat.format(localPrice)
                    // The store title serves as the format pattern, with the price as its first
                    // argument; a title without a format specifier comes back unchanged.
                    if (needConcat && !skuItem.title.isNullOrBlank()) {
                        return String.format(skuItem.title, formattedPrice)
                    }
                    return formattedPrice
                } catch (e: Exception) {
                    e.printStackTrace()
                    return priceStr
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return priceStr
    }

    fun getFormattedPriceByRate(itemId: String, rate: Float): String {
        try {
            // && binds tighter than ||, so this reads (page present and localized currency off) or
            // rate is 0. This method does not consult the black list, unlike formatPriceWithRatio.
            if (skuListPage != null && skuListPage!!.isShowLocalizedCurrency() == 0 || rate == 0f)
                return ""

            val skuItem = inAppPriceMap[itemId] ?: subsPriceMap[itemId]
            if (skuItem != null) {
                val localCurrency = Currency.getInstance(skuItem.priceCurrencyCode)
                val numberFormat = NumberFormat.getCurrencyInstance()
                numberFormat.currency = localCurrency
                numberFormat.maximumFractionDigits = 2
                // Same micros-to-units scaling as formatPriceWithRatio: 4990000 micros at rate 1
                // gives 4.99.
                val localPrice = skuItem.priceAmountMicros * rate / 1000000
                return numberFormat.format(localPrice)
            }
        } catch (_: Exception) {
        }
        return ""
    }

    /**
     * Uses the store's own formatted priceLocal rather than computing a price, so no ratio or
     * currency lookup is involved.
     */
    fun getLocalPriceTitle(
        itemId: String,
        priceStr: String,
        payServerCode: Int,
        needConcat: Boolean = false
    ): String {
        if (!isNativePay(payServerCode)) return priceStr
        try {
            val skuItem = inAppPriceMap[itemId] ?: subsPriceMap[itemId]
            if (skuItem != null) {
                if (needConcat && !skuItem.title.isNullOrBlank()) {
                    return String.format(skuItem.title, skuItem.priceLocal)
                }
                return skuItem.priceLocal
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return priceStr
        }
        return priceStr
    }

    fun formatAveragePrice(
        itemId: String,
        ratio: Float,
        avgPriceStr: String,
        avgPriceRatio: Float,
        payServerCode: Int
    ): String {
        // Example: 9990000 micros, ratio 1, avgPriceRatio 0.1 gives 0.999, which two fraction
        // digits round to "$1.00" for USD in an en-US default locale.
        if (!isNativePay(payServerCode) || ratio <= 0 || avgPriceRatio <= 0) return avgPriceStr
        try {
            val skuItem = inAppPriceMap[itemId] ?: subsPriceMap[itemId]
            if (skuItem != null) {
                try {
                    val localCurrency = Currency.getInstance(skuItem.priceCurrencyCode)
                    val numberFormat = NumberFormat.getCurrencyInstance()
                    numberFormat.currency = localCurrency
                    numberFormat.maximumFractionDigits = 2
                    val localPrice = skuItem.priceAmountMicros * ratio * avgPriceRatio / 1000000
                    return numberFormat.format(localPrice)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return avgPriceStr
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return avgPriceStr
    }

    /**
     * 请求谷歌商品的商品信息
     */
    private fun requestGooglePlayLocalPrice() {
        // && binds tighter than ||, so this returns when there is no page or when both lists are
        // empty; one non-empty list is enough to go on.
        if (skuListPage == null || skuListPage!!.inAppItemList.isEmpty() && skuListPage!!.subsItemList.isEmpty())
            return
        val inAppIds = ArrayList<String>()
        skuListPage!!.inAppItemList.forEach { item ->
            inAppIds.add(item.itemId)
        }
        val subIds = ArrayList<String>()
        skuListPage!!.subsItemList.forEach { item ->
            subIds.add(item.itemId)
        }
        // The answer arrives through the callback, which rebuilds both price maps.
        CDPay.requestGooglePurchaseMonetization(
            inAppIds,
            subIds,
            requestGooglePlayLocalPriceCallback()
        )
    }

    /**
     * 获取每日金币礼包
     */
    suspend fun getDailyCoinsBundlePage(pageSource:String,bookId:String): RequestResult<DailyCoinsBundlePage> =
        withContext(Dispatchers.IO) {
            dailyCoinsBundlePageRequest(pageSource, bookId)
        }

    /**
     * 获取金币商城
     */
    suspend fun getCoinShopPage(pageSource:String,bookId:String): RequestResult<CoinShopPage> =
        withContext(Dispatchers.IO) {
            coinShopPageRequest(pageSource, bookId)
        }

    /**
     * 上报下单失败
     */
    fun reportOrderFailure(sensorsDataReportParam: SensorsDataReportParam, reason: String) {
        // A failure to add the reason is ignored, so the orderFail event is still tracked without
        // it.
        val jsonEventParams = sensorsDataReportParam.toEventParamsJson()
        try {
            jsonEventParams.put("failure_reason", reason)
        } catch (e: Throwable) {
        }
        SensorsDataHelper.track("orderFail", jsonEventParams)
    }

    fun checkThirdPayReport() {
        // Fire-and-forget on the global IO scope; the caller is not told the result.
        CoroutineUtil.globalIOCoroutineScope.launch {
            checkThirdPayReportTask()
        }
    }

    private fun ensurePayModuleInitCallback() = CDPayInitCallback { message -> LogEx.v(CDPay.TAG, "$message") }

    /**
     * Bridges CDPay's store price result into the map rebuild.
     */
    private fun requestGooglePlayLocalPriceCallback() =
        IPurchaseMonetizationCallback { inAppItems, subsItems -> updateLocalPrice(inAppItems, subsItems) }

    /**
     * rechargeExtParam moves from sixth place here to ninth in the constructor call, so argument
     * order must be kept in step with PayBizManagerPayCallback.
     */
    private fun payCallback(
        sensorsDataReportParam: SensorsDataReportParam?,
        activity: Activity,
        payRequestItem: PayRequestItem,
        payType: Int,
        rechargeTarget: Int,
        rechargeExtParam: String,
        pageSource: String,
        bookId: String,
        activityId: String,
        dialog: SimpleProgressDialog
    ): IPayCallback = PayBizManagerPayCallback(
        sensorsDataReportParam, activity, payRequestItem, payType, rechargeTarget,
        pageSource, bookId, activityId, rechargeExtParam, dialog
    )

    /**
     * A pay page's order was paid: the same news as a native payment's success.
     */
    private fun getPayResultCallback(activity: Activity, paymentTypeInfo: PaymentTypeInfo?) = CDPayCallback { cdOrderId ->
        ToastUtil.showToast(activity.applicationContext, R.string.pay_success)
        // Posts the same rechargeSuccess event a native payment raises, with -1 and an empty
        // string and the pay page's order id.
        LiveEventBus.get<LocalRechargeResult>("rechargeSuccess").post(LocalRechargeResult(-1, "", cdOrderId = cdOrderId))
        // Marks book data stale so it reloads and shows what the new balance unlocks.
        ReadBookDataManager.setNeedRefresh(true)
    }

    /**
     * Has the pay server create the order; its pay page, or null when that failed.
     */
    private suspend fun requestCreateOrderH5Result(payRequestItem: PayRequestItem, channelExtInfo: String?): String? =
        suspendCancellableCoroutine { continuation ->
            CDPay.requestThirdPayUrl(channelExtInfo, null, null, payRequestItem, object : PayCreateOrderCallback {
                // Each outcome resumes exactly once; a resume after the coroutine was cancelled is
                // ignored by the cancellable continuation.
                override fun onSuccess(payUrl: String?, setPayResultCallback: (CDPayCallback) -> Unit) =
                    continuation.resume(payUrl)

                override fun onFail(errorCode: String?, errorMessage: String?) = continuation.resume(null)
            })
        }

    /**
     * No pay channel could be found: ask the pay server for its configuration again.
     */
    fun handlePayUnavailable() {
        // requestPayConfig also runs the module init; its Boolean result is dropped here.
        CoroutineUtil.globalIOCoroutineScope.launch { requestPayConfig() }
    }

}

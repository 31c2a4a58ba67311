/*
 * Starts a Google Play purchase for one request item. It splits the item id into a product id and
 * an optional base plan, queries product details on the IO dispatcher and picks the details with
 * the same product id. It then stores a LocalPurchaseItem in owner.pendingItems, builds flow
 * params (with an offer token for subscriptions), launches the billing flow and reports the
 * created order on IO. Early failures go to owner.purchaseListener with a final argument of 4, and
 * any exception goes there with 1000 and 6.
 */
package com.tormelin.component.pay.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.tormelin.component.pay.base.model.LocalPurchaseItem
import com.tormelin.component.pay.base.model.PayCreateOrderResult
import com.tormelin.component.pay.base.model.PayRequestItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 发起 Google 商品购买的主流程
 */
class ProductPurchaseLauncher(
    private val requestItem: PayRequestItem,
    private val owner: GooglePayManager,
    private val orderResult: PayCreateOrderResult,
    private val activity: Activity
) {
    suspend fun run() {
        var skuType = ""
        var message = ""
        var productId = ""
        var basePlanId: String? = ""
        // This code reaches the listener only when an OK query yields no matching details; a
        // non-OK query overwrites it with the response code.
        var code = 1006
        try {
            skuType = if (requestItem.isSubscription) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
            // Example: "vip:monthly" gives productId "vip" and basePlanId "monthly". Any pieces
            // after the second colon are dropped. With no colon, the whole id is the product and
            // the base plan is empty.
            if (requestItem.itemId.contains(":")) {
                try {
                    val parts = requestItem.itemId.split(":")
                    productId = parts[0]
                    basePlanId = parts[1]
                } catch (e: Exception) {
                    productId = requestItem.itemId
                    basePlanId = ""
                }
            } else {
                productId = requestItem.itemId
                basePlanId = ""
            }
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(skuType)
                            .build()
                    )
                )
                .build()
            val detailResult = withContext(Dispatchers.IO) {
                QueryProductDetailsTask(owner, params).run()
            }
            var productDetails: ProductDetails? = null
            // An OK result whose list is non-empty but has no matching id leaves the message empty
            // and the code at 1006.
            if (detailResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                val list = detailResult.productDetailsList
                if (!list.isNullOrEmpty()) {
                    for (details in list) {
                        if (details.productId == productId) {
                            productDetails = details
                            break
                        }
                    }
                } else {
                    message = detailResult.billingResult.debugMessage
                }
            } else {
                code = detailResult.billingResult.responseCode
                message = detailResult.billingResult.debugMessage
            }
            // This is reached for a failed query, an empty list or no matching id. The listener
            // gets the current code and message, and no flow is launched.
            if (productDetails == null) {
                val listener = owner.purchaseListener
                if (listener != null) {
                    PurchaseCallbackUtil.callback(listener, code, message, 4)
                }
                return
            }
            val local = LocalPurchaseItem(
                skuType,
                requestItem.itemId,
                requestItem.hwItemId,
                requestItem.orderPrice,
                orderResult.parameter,
                orderResult.jumpUrl
            )
            owner.pendingItems[local.cdOrderId] = local
            val billingParams = if (skuType == BillingClient.ProductType.INAPP) {
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
            } else {
                val offers = productDetails.subscriptionOfferDetails
                if (offers.isNullOrEmpty()) {
                    val listener = owner.purchaseListener
                    if (listener != null) {
                        PurchaseCallbackUtil.callback(listener, code, message, 4)
                    }
                    return
                }
                // The token comes from offers whose basePlanId matches. Scanning continues past
                // matches with a blank offerId and stops at the first match with an offerId. So a
                // matching offer with an id wins, and otherwise the last plain match is used.
                var offerToken = ""
                if (!basePlanId.isNullOrEmpty()) {
                    for (detail in offers) {
                        if (detail.basePlanId == basePlanId) {
                            offerToken = detail.offerToken
                            if (!detail.offerId.isNullOrBlank()) {
                                break
                            }
                        }
                    }
                }
                // With no base plan or no matching offer, the token of the first offer is used.
                if (offerToken.isBlank()) {
                    try {
                        offerToken = offers.getOrNull(0)?.offerToken.orEmpty()
                    } catch (_: Exception) {}
                }
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(offerToken)
                    .build()
            }
            val flowParams = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(orderResult.parameter)
                .setProductDetailsParamsList(listOf(billingParams))
                .build()
            val billingResult = owner.billingClient.launchBillingFlow(activity, flowParams)
            // A failed launch is reported but does not return, so the create-order report below
            // still runs.
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                val listener = owner.purchaseListener
                if (listener != null) {
                    PurchaseCallbackUtil.callback(
                        listener,
                        billingResult.responseCode,
                        billingResult.debugMessage,
                        4
                    )
                }
            }
            withContext(Dispatchers.IO) {
                ReportCreateOrderTask(requestItem, orderResult).run()
            }
        } catch (e: Exception) {
            val listener = owner.purchaseListener
            if (listener != null) {
                PurchaseCallbackUtil.callback(
                    listener,
                    1000,
                    null,
                    6
                )
            }
        }
    }
}

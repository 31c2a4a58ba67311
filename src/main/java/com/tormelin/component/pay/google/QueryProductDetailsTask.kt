/*
 * Wraps one Play product-details query so that a setup failure, the store's answer and a timeout
 * all come back as the same result type. run uses the owner's shared BillingClient through its
 * connect, whose mutex keeps connection attempts from overlapping.
 */
package com.tormelin.component.pay.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * The answer of a product details query; the list is null when billing gave none.
 */
class ProductDetailsQueryResult(
    val billingResult: BillingResult,
    val productDetailsList: List<ProductDetails>?
)

/**
 * Queries product details, connecting first; a failed connection is the answer.
 */
class QueryProductDetailsTask(
    private val owner: GooglePayManager,
    private val params: QueryProductDetailsParams
) {
    suspend fun run(): ProductDetailsQueryResult {
        val setup = owner.connect()
        if (setup.responseCode != BillingClient.BillingResponseCode.OK) {
            return ProductDetailsQueryResult(setup, null)
        }
        // After 20 000 ms with no callback, withTimeoutOrNull yields null, and the caller gets
        // SERVICE_UNAVAILABLE with no list instead of waiting for ever.
        return withTimeoutOrNull(QUERY_TIMEOUT_MS) {
            // The isActive check keeps a late callback from resuming a wait that the timeout has
            // already cancelled.
            suspendCancellableCoroutine { cont ->
                owner.billingClient.queryProductDetailsAsync(params) { result, list ->
                    if (cont.isActive) cont.resume(ProductDetailsQueryResult(result, list))
                }
            }
        } ?: ProductDetailsQueryResult(
            owner.billingResult(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, "no answer from billing"),
            null
        )
    }

    private companion object {
        const val QUERY_TIMEOUT_MS = 20_000L
    }
}

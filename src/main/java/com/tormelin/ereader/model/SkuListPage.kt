package com.tormelin.ereader.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The store items the server sells, and which pay codes may show store prices.
 */
data class SkuListPage(
    val skuListVersion: String? = null,
    val blackItemList: List<Int> = emptyList(),
    @SerializedName("isShowLocalizedCurrency")
    private val showLocalizedCurrency: Int = 0,
    val inAppItemList: List<SkuItem> = emptyList(),
    val subsItemList: List<SkuItem> = emptyList(),
) : Serializable {
    fun isShowLocalizedCurrency() = showLocalizedCurrency
}

data class SkuItem(
    val itemId: String = "",
) : Serializable

/**
 * A store's own price for an item: its text, currency and amount in millionths.
 */
data class SkuLocalPriceItem(
    val id: String,
    val priceLocal: String,
    val priceCurrencyCode: String,
    val priceAmountMicros: Long,
    val title: String?,
)

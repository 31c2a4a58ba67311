package com.tormelin.ereader.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A coin pack in the recharge shop. title is the price text and code the pay server code.
 */
data class CoinShopItem(
    @SerializedName("ItemId")
    val itemId: String = "",
    @SerializedName("Code")
    val code: Int = 12,
    @SerializedName("Title")
    val title: String = "",
    @SerializedName("Detail")
    val detail: String? = null,
    @SerializedName("ExtStr")
    val extStr: String? = null,
    @SerializedName("Percentage")
    val percentage: String? = null,
    @SerializedName("CornerMark")
    val cornerMarkStr: String? = null,
    @SerializedName("IsDefault")
    val isDefault: Boolean = false,
    @SerializedName("Price")
    val price: String = "",
    @SerializedName("ShopItem")
    val shopItemId: String = "",
) : Serializable

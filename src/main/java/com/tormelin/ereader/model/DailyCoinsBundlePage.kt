package com.tormelin.ereader.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The daily coins bundle page: the user's bundle card, who bought lately, the ways to pay, the
 * bundles on sale, what they bring and the rules.
 */
data class DailyCoinsBundlePage(
    @SerializedName("BundleCard")
    val bundleCardInfo: DailyCoinsBundleCardInfo = DailyCoinsBundleCardInfo(),
    @SerializedName("RaceInfoList")
    val raceInfoList: List<DailyCoinsBundleRaceInfo>? = null,
    @SerializedName("PaymentList")
    val paymentList: ArrayList<PaymentTypeInfo> = arrayListOf(),
    @SerializedName("ItemList")
    val itemList: ArrayList<DailyCoinsBundleItem> = arrayListOf(),
    @SerializedName("FreeCoinsTip")
    val freeCoinsTip: String? = null,
    @SerializedName("BenefitList")
    val benefitList: List<DailyCoinsBundleBenefit> = emptyList(),
    @SerializedName("RuleList")
    val ruleList: List<DailyCoinsBundleRule>? = null,
    @SerializedName("PaySource")
    val paySource: String = "",
) : Serializable

data class DailyCoinsBundleCardInfo(
    @SerializedName("Title")
    val title: String? = null,
    @SerializedName("HasSubscribed")
    val hasSubscribed: Boolean = false,
    @SerializedName("CoinsValue")
    val coinsValue: Int = 0,
    @SerializedName("FreeCoinsValue")
    val freeCoinsValue: Int = 0,
    @SerializedName("AvailableTime")
    val availableTime: String = "",
    @SerializedName("NotSubscribedHint")
    val notSubscribedHint: String? = null,
) : Serializable

/**
 * A bundle on sale. Its SKU differs by the way to pay: correspondingSkuItemList names it per pay
 * code. An item with an expire time adds days to a bundle the user has.
 */
data class DailyCoinsBundleItem(
    @SerializedName("Id")
    val id: Int = 0,
    @SerializedName("ItemId")
    val itemId: String = "",
    @SerializedName("Code")
    val code: Int = 12,
    @SerializedName("ShopItemId")
    val shopItemId: String = "",
    @SerializedName("Title")
    val title: String = "",
    @SerializedName("PriceText")
    val priceText: String = "",
    @SerializedName("Price")
    val price: Float = 0f,
    @SerializedName("CustomData")
    val payCustomData: String = "",
    @SerializedName("ExpireTime")
    val expireTime: String? = null,
    @SerializedName("AllItemIdList")
    val correspondingSkuItemList: List<PaymentCorrespondingSkuItem> = emptyList(),
) : Serializable

/**
 * One line of the "who bought lately" marquee.
 */
data class DailyCoinsBundleRaceInfo(
    @SerializedName("Text")
    val text: String = "",
) : Serializable

data class DailyCoinsBundleBenefit(
    @SerializedName("Title")
    val title: String = "",
    @SerializedName("Desc")
    val desc: String = "",
) : Serializable

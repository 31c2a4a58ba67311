/*
 * Describes one purchasable SKU entry as read from JSON. Gson binds each property to the
 * capitalized key named in its SerializedName. The price appears both as display strings and as
 * floats, and the nested ThirdSeal and ToPayInfo objects are nullable, staying null when their key
 * is missing.
 */
package com.tormelin.ereader.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every constructor parameter has a default, so Kotlin emits a no-argument constructor. Gson
 * starts from these defaults, and any key absent from the JSON keeps its default, such as Code 12
 * or CardValidityType 1. Serializable marks instances for Java object serialization.
 */
data class PaymentCorrespondingSkuItem(
    @SerializedName("Id")
    val id: Int = 0,
    @SerializedName("Code")
    val code: Int = 12,
    @SerializedName("ItemId")
    val itemId: String = "",
    @SerializedName("ShopPayType")
    val shopPayType: Int = 0,
    @SerializedName("ExtStr")
    val extStr: String = "",
    @SerializedName("Percentage")
    val percentage: String = "",
    @SerializedName("TipStr")
    val tipStr: String = "",
    @SerializedName("Title")
    val title: String = "",
    @SerializedName("SubTitle")
    val subTitle: String = "",
    @SerializedName("LocalizedSubTitle")
    val localizedSubTitle: String = "",
    @SerializedName("TotalStr")
    val totalStr: String = "",
    @SerializedName("BtnText")
    val btnText: String = "",
    @SerializedName("SvipType")
    val svipType: Int = 0,
    @SerializedName("OriginalTitle")
    val originalTitle: String = "",
    @SerializedName("CardValidityType")
    val cardValidityType: Int = 1,
    @SerializedName("CornerMark")
    val cornerMark: String = "",
    @SerializedName("AtOnceGetMoneyStr")
    val atOnceGetMoneyStr: String = "",
    @SerializedName("OriginalTitleFloat")
    val originalTitleFloat: Float = 0f,
    @SerializedName("PriceTitleFloat")
    val priceTitleFloat: Float = 0f,
    @SerializedName("PriceFloat")
    val priceFloat: Float = 0f,
    @SerializedName("ThirdSeal")
    val thirdSeal: PaymentCorrespondingSkuThirdSeal? = null,
    @SerializedName("ToPayInfo")
    val toPayInfo: PaymentTypeInfo? = null,
    @SerializedName("IsHide")
    val isHide: Boolean = false,
    @SerializedName("AvgPriceForDayStr")
    val avgPriceForDayStr: String = "",
    @SerializedName("AvgPriceRatio")
    val avgPriceRatio: Float = 0f,// 商品的平均单价和价格的折扣
) : Serializable

package com.tormelin.ereader.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A third party's seal shown in a card's corner instead of the mark: a text and up to two icons.
 */
data class PaymentCorrespondingSkuThirdSeal(
    @SerializedName("ThirdSealText")
    val thirdSealText: String? = null,
    @SerializedName("ThirdSealIconList")
    val thirdSealIconList: List<String> = emptyList(),
) : Serializable

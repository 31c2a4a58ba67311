package com.tormelin.ereader.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A way to pay that the server offers for a card or item. payType says how: 0 unspecified (the
 * last way used), 2 an H5 page the server creates the order for, any other a pay SDK or a
 * third-party pay URL, by the pay server code.
 */
data class PaymentTypeInfo(
    @SerializedName("Code")
    val code: Int = 0,
    @SerializedName("PayServerCode")
    val payServerCode: Int = 0,
    @SerializedName("PayType")
    val payType: Int = 0,
    @SerializedName("PmId")
    val pmId: String = "",
    @SerializedName("PayParam")
    val payParam: String? = null,
    @SerializedName("ThirdPaymentUrl")
    val thirdPaymentUrl: String = "",
    @SerializedName("PayLinkPageType")
    val payLinkPageType: Int = 0,
    @SerializedName("MinMoney")
    val minMoney: Float = 0f,
    @SerializedName("ImgUrl")
    val imgUrl: String = "",
    @SerializedName("IsDefault")
    val isDefault: Boolean = false,
) : Serializable {
    fun isUnspecified() = payType == 0

    fun isH5() = payType == 2
}

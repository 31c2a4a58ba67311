/*
 * Holds one coin-bundle card offer as read from server JSON through Gson field names, and can be
 * serialized with Java serialization. Besides the server fields it keeps lastUpdateTime, a local
 * timestamp that turns the relative countdown actLeftTime into an absolute end time.
 * copyFromPaymentCorrespondingSkuItem overlays one SKU item's display and price fields onto a copy
 * of the card. The remaining getters turn numeric codes and prices into ratios and localized
 * strings, using resources from the CDApplication singleton. equals and hashCode are written out
 * by hand so that two cards with the same server data compare equal however far apart they were
 * created.
 */
package com.tormelin.ereader.model

import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.business.CDApplication
import com.tormelin.ereader.util.AppBizUtils
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every constructor parameter has a default, so a card can be built with no arguments.
 * lastUpdateTime has no SerializedName and defaults to the time of construction. All other
 * properties take part in equality, but lastUpdateTime does not, because the explicit equals and
 * hashCode below replace the generated ones.
 */
data class DailyCoinsBundleBCardInfo(
    @SerializedName("CardId")
    var id: Int = 0,
    @SerializedName("Title")
    val title: String = "",
    @SerializedName("OriginalTitle")
    val originalTitle: String = "",
    @SerializedName("ShopItemId")
    val shopItemId: Int = 0,
    @SerializedName("ItemId")
    var itemId: String = "",
    @SerializedName("Total")
    val total: Int = 0,
    @SerializedName("TotalOrgin")
    val totalOrigin: Int = 0,
    @SerializedName("AtOnceGetMoney")
    val atOnceGetMoney: Int = 0,
    @SerializedName("AtOnceGetGift")
    val atOnceGetGift: Int = 0,
    @SerializedName("AtOnceGetGiftOrgin")
    val atOnceGetGiftOrigin: Int = 0,
    @SerializedName("ExtPercent")
    val extPercent: String = "",
    @SerializedName("FinalMonthGetGift")
    val finalMonthGetGift: Int = 0,
    @SerializedName("FinalMonthGetGiftOrgin")
    val finalMonthGetGiftOrigin: Int = 0,
    @SerializedName("HasBuy")
    val hasBuy: Boolean = false,
    @SerializedName("ColorStyle")
    val cardType: Int = 0,
    @SerializedName("CanSignDays")
    val canSignDays: Int = 0,
    @SerializedName("ActLeftTime")
    val actLeftTime: Long = 0,
    @SerializedName("IsTla")
    var isTla: Boolean = false,
    @SerializedName("AllItemIdList")
    val correspondingSkuItemList: ArrayList<PaymentCorrespondingSkuItem> = arrayListOf(),
    @SerializedName("Code")
    var code: Int = 12,
    @SerializedName("ExtCardRewards")
    var extCardRewards: ArrayList<ExtCardRewards> = arrayListOf(),
    @SerializedName("Price")
    val price: Float = 0.0f, //卡片价格
    @SerializedName("Remark")
    val remark: String = "",
    @SerializedName("TotalStr")
    val totalStr: String = "",
    @SerializedName("TotalOrginStr")
    val totalOriginStr: String = "",
    @SerializedName("AtOnceGetMoneyStr")
    val atOnceGetMoneyStr: String = "",
    @SerializedName("AtOnceGetGiftStr")
    val atOnceGetGiftStr: String = "",
    @SerializedName("AtOnceGetGiftOrginStr")
    val atOnceGetGiftOriginStr: String = "",
    @SerializedName("FinalMonthGetGiftStr")
    val finalMonthGetGiftStr: String = "",
    @SerializedName("FinalMonthGetGiftOrginStr")
    val finalMonthGetGiftOriginStr: String = "",
    @SerializedName("NeedExpose")
    var needExpose: Boolean = false,
    @SerializedName("CostKey") // 透传给服务器的值
    val costKey: String = "",
    @SerializedName("CustomData") // 透传给服务器的自定义数据
    val payCustomData: String = "",
    @SerializedName("CornerMark") // 角标文案
    val cornerMarkStr: String = "",
    @SerializedName("OriginalTitleFloat") // 划线价
    val originalTitleFloat: Float = 0f,
    @SerializedName("PriceTitleFloat") // 现价
    val priceTitleFloat: Float = 0f,
    @SerializedName("CardValidityType") // 周期：1-周<br>2-月<br>3-季<br>4-年<br>5-长期
    val cardValidityType: Int = 1,
    @SerializedName("IsDefault") // 是否默认支付方式
    val isDefault:Boolean = false,
    @SerializedName("ExposureData") // 曝光上报透传
    val exposureData: String = "",
    @SerializedName("ThirdSeal") // 第三方角标
    val thirdSeal: PaymentCorrespondingSkuThirdSeal? = null,
    @SerializedName("ToPayInfo") // 跳二方支付信息
    val toPayInfo: PaymentTypeInfo? = null,
    @SerializedName("IsHide") //是否隐藏
    val isHide: Boolean = false,
    @SerializedName("AvgPriceForDayStr") // 单日均价显示
    val avgPriceForDayStr: String = "",
    @SerializedName("AvgPriceRatio") //折扣率显示
    val avgPriceRatio: Float = 0f,
    @SerializedName("AvgPricePeriodType") //展示均价周期：1-周<br>2-月<br>3-季5-日
    val avgPricePeriodType: Int = 1,
    @SerializedName("RechargeSensorsData") // 充值上报数据
    val rechargeSensorsData: String = "",
    var lastUpdateTime:Long = System.currentTimeMillis()
) : Serializable{
    // Returns a new card and leaves the receiver unchanged. Only the listed properties come from
    // the SKU item, and some change name on the way: tipStr becomes extPercent, extStr becomes
    // atOnceGetGiftStr, and cornerMark becomes cornerMarkStr. Everything else keeps this card's
    // value, including price, actLeftTime and lastUpdateTime. As a result the countdown stays tied
    // to the original timestamp, and priceRatio now divides the SKU's priceTitleFloat by this
    // card's own price.
    fun copyFromPaymentCorrespondingSkuItem(correspondingSkuItem: PaymentCorrespondingSkuItem):DailyCoinsBundleBCardInfo {
        return this.copy(
            id = correspondingSkuItem.id,
            code = correspondingSkuItem.code,
            itemId = correspondingSkuItem.itemId,
            title = correspondingSkuItem.title,
            originalTitle = correspondingSkuItem.originalTitle,
            totalStr = correspondingSkuItem.totalStr,
            extPercent = correspondingSkuItem.tipStr,
            cornerMarkStr = correspondingSkuItem.cornerMark,
            cardValidityType = correspondingSkuItem.cardValidityType,
            atOnceGetMoneyStr = correspondingSkuItem.atOnceGetMoneyStr,
            atOnceGetGiftStr = correspondingSkuItem.extStr,
            priceTitleFloat = correspondingSkuItem.priceTitleFloat,
            originalTitleFloat = correspondingSkuItem.originalTitleFloat,
            thirdSeal = correspondingSkuItem.thirdSeal,
            toPayInfo = correspondingSkuItem.toPayInfo,
            isHide = correspondingSkuItem.isHide,
            avgPriceForDayStr = correspondingSkuItem.avgPriceForDayStr,
            avgPriceRatio = correspondingSkuItem.avgPriceRatio,
        )
    }

    // Recomputed on every read. For example, a price of 10 with priceTitleFloat 8 gives 0.8.
    val priceRatio: Float //现价与卡片价格之比
        get() {
            // A non-positive price would make the division meaningless, for example 8 / 0 gives
            // Infinity. It falls back to 1, meaning no discount.
            if (price <= 0) {
                return 1f
            }
            val ratio: Float = priceTitleFloat / price
            // This also catches a priceTitleFloat left at its default 0, which would otherwise
            // yield a ratio of 0.
            if (ratio <= 0) {
                return 1f
            }
            return ratio
        }

    // This uses the same division as priceRatio, but the fallback is 0 instead of 1. For example,
    // originalTitleFloat 12 and price 10 give 1.2.
    val originalPriceRatio: Float // 划线价与卡片价格之比
        get() {
            if (price <= 0) {
                return 0f
            }
            val originalRatio: Float = originalTitleFloat / price
            // Only a negative ratio is rejected here (strictly below zero), so an
            // originalTitleFloat of 0 legitimately yields 0.
            if (originalRatio < 0) {
                return 0f
            }
            return originalRatio
        }

    // Maps cardValidityType codes 1 to 5 to a period label read from app resources, so
    // CDApplication must already be set up when this is read. Any other code yields an empty
    // string.
    val pricePeriodStr: String
        get() {
            return when (cardValidityType) {
                1 -> {
                    CDApplication.getInstance().resources.getString(R.string.package_total_week)
                }
                2 -> {
                    CDApplication.getInstance()
                        .getResources().getString(R.string.package_total_month)
                }
                3 -> {
                    CDApplication.getInstance()
                        .getResources().getString(R.string.package_total_quarter)
                }
                4 -> {
                    CDApplication.getInstance().resources
                        .getString(R.string.package_total_year)
                }
                // For code 5 the label depends on canSignDays. A value of 1 uses the plain day
                // string. Any other value, including 0, is inserted into the placeholder string,
                // so canSignDays 30 formats the template with "30".
                5 -> {  //周期为长期时 文案显示累计天数+日
                    // 如果累计天数为1显示日
                    if (canSignDays == 1) {
                        CDApplication.getInstance().resources
                            .getString(R.string.package_total_day)
                    } else {
                        AppBizUtils.formatString(
                            CDApplication.getInstance(),
                            R.string.package_total_day_placeholder, canSignDays.toString()
                        )
                    }
                }
                else -> {
                    ""
                }
            }
        }


    // Maps avgPricePeriodType to a per-period suffix. Only codes 1, 2, 3 and 5 are mapped; code 4
    // and any unknown code give an empty string.
    val avgPricePeriodStr: String
        get() {
            return when (avgPricePeriodType) {
                1 -> {
                    CDApplication.getInstance().resources.getString(R.string.per_week)
                }
                2 -> {
                    CDApplication.getInstance().resources.getString(R.string.per_month)
                }
                3 -> {
                    CDApplication.getInstance().resources.getString(R.string.per_quarter)
                }
                5 -> {
                    CDApplication.getInstance().resources.getString(R.string.coin_pack_daily)
                }
                else -> {
                    ""
                }
            }
        }

    // The caller passes an already formatted price string. This wraps it in the period-specific
    // template, using the same code set as avgPricePeriodStr.
    fun getAvgPricePeriodStrFormat(localAvgPrice: String): String {
        return when (avgPricePeriodType) {
            1 -> {
                AppBizUtils.formatString(
                    CDApplication.getInstance(),
                    R.string.package_weekprice_new, localAvgPrice
                )
            }
            2 -> {
                AppBizUtils.formatString(
                    CDApplication.getInstance(),
                    R.string.package_monthprice_new, localAvgPrice
                )
            }
            3 -> {
                AppBizUtils.formatString(
                    CDApplication.getInstance(),
                    R.string.package_seasonprice_new, localAvgPrice
                )
            }
            5 -> {
                AppBizUtils.formatString(
                    CDApplication.getInstance(),
                    R.string.package_dayprice_new, localAvgPrice
                )
            }
            else -> {
                // For unmapped period codes the price is returned as given, with no wording added.
                localAvgPrice
            }
        }
    }

    /*
    在内部计算出结束时间
     */
    fun activityEndTime():Long{
        // actLeftTime is counted in seconds and lastUpdateTime in milliseconds, hence the
        // multiplication by 1000. A positive countdown gets one extra second before the
        // conversion. For example, lastUpdateTime 1,000,000 with actLeftTime 59 gives 1,000,000 +
        // 60 × 1000 = 1,060,000. An actLeftTime of 0 or below adds nothing extra.
        val endTime =  lastUpdateTime + (actLeftTime+(if (actLeftTime>0)1 else 0))*1000
        return endTime
    }

    /*
    实际剩余时间
     */
    fun realActivityLeftTime():Long{
        // The result is in whole seconds and integer division truncates toward zero. For example,
        // an end of 1,060,000 read at 1,030,500 gives 29,500 / 1000 = 29. Once the end has passed
        // the value goes negative, so callers must treat values of 0 or below as expired.
        return (activityEndTime() - System.currentTimeMillis())/1000
    }

    // lastUpdateTime 不参与比较
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Matching the exact runtime class means any non-card argument, or null, is unequal. It
        // also makes the cast on the next statement safe.
        if (javaClass != other?.javaClass) return false

        other as DailyCoinsBundleBCardInfo

        // Scalar properties are compared first and strings and collections after, returning at the
        // first mismatch. Every constructor property except lastUpdateTime appears here. Any new
        // property must be added both here and in hashCode, or equal cards could hash differently.
        if (id != other.id) return false
        if (shopItemId != other.shopItemId) return false
        if (total != other.total) return false
        if (totalOrigin != other.totalOrigin) return false
        if (atOnceGetMoney != other.atOnceGetMoney) return false
        if (atOnceGetGift != other.atOnceGetGift) return false
        if (atOnceGetGiftOrigin != other.atOnceGetGiftOrigin) return false
        if (finalMonthGetGift != other.finalMonthGetGift) return false
        if (finalMonthGetGiftOrigin != other.finalMonthGetGiftOrigin) return false
        if (hasBuy != other.hasBuy) return false
        if (cardType != other.cardType) return false
        if (canSignDays != other.canSignDays) return false
        if (actLeftTime != other.actLeftTime) return false
        if (isTla != other.isTla) return false
        if (code != other.code) return false
        if (price != other.price) return false
        if (needExpose != other.needExpose) return false
        if (originalTitleFloat != other.originalTitleFloat) return false
        if (priceTitleFloat != other.priceTitleFloat) return false
        if (cardValidityType != other.cardValidityType) return false
        if (isDefault != other.isDefault) return false
        if (isHide != other.isHide) return false
        if (avgPriceRatio != other.avgPriceRatio) return false
        if (avgPricePeriodType != other.avgPricePeriodType) return false
        if (title != other.title) return false
        if (originalTitle != other.originalTitle) return false
        if (itemId != other.itemId) return false
        if (extPercent != other.extPercent) return false
        // Both lists are compared element by element in order, so equality also depends on the
        // equals of PaymentCorrespondingSkuItem and ExtCardRewards.
        if (correspondingSkuItemList != other.correspondingSkuItemList) return false
        if (extCardRewards != other.extCardRewards) return false
        if (remark != other.remark) return false
        if (totalStr != other.totalStr) return false
        if (totalOriginStr != other.totalOriginStr) return false
        if (atOnceGetMoneyStr != other.atOnceGetMoneyStr) return false
        if (atOnceGetGiftStr != other.atOnceGetGiftStr) return false
        if (atOnceGetGiftOriginStr != other.atOnceGetGiftOriginStr) return false
        if (finalMonthGetGiftStr != other.finalMonthGetGiftStr) return false
        if (finalMonthGetGiftOriginStr != other.finalMonthGetGiftOriginStr) return false
        if (costKey != other.costKey) return false
        if (payCustomData != other.payCustomData) return false
        if (cornerMarkStr != other.cornerMarkStr) return false
        if (exposureData != other.exposureData) return false
        // Kotlin's != on these nullable references counts two nulls as equal, and a null as
        // unequal to a non-null value.
        if (thirdSeal != other.thirdSeal) return false
        if (toPayInfo != other.toPayInfo) return false
        if (avgPriceForDayStr != other.avgPriceForDayStr) return false
        if (rechargeSensorsData != other.rechargeSensorsData) return false

        return true
    }

    // Combines exactly the properties that equals compares, in the same order, using the usual
    // multiply-by-31 scheme. Int arithmetic silently wraps on overflow, and the hash stays
    // deterministic. Leaving out lastUpdateTime keeps hash-based collections consistent with
    // equals.
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + shopItemId
        result = 31 * result + total
        result = 31 * result + totalOrigin
        result = 31 * result + atOnceGetMoney
        result = 31 * result + atOnceGetGift
        result = 31 * result + atOnceGetGiftOrigin
        result = 31 * result + finalMonthGetGift
        result = 31 * result + finalMonthGetGiftOrigin
        result = 31 * result + hasBuy.hashCode()
        result = 31 * result + cardType
        result = 31 * result + canSignDays
        // actLeftTime is a Long, so it is folded to an Int through its own hashCode rather than
        // added directly.
        result = 31 * result + actLeftTime.hashCode()
        result = 31 * result + isTla.hashCode()
        result = 31 * result + code
        result = 31 * result + price.hashCode()
        result = 31 * result + needExpose.hashCode()
        result = 31 * result + originalTitleFloat.hashCode()
        result = 31 * result + priceTitleFloat.hashCode()
        result = 31 * result + cardValidityType
        result = 31 * result + isDefault.hashCode()
        result = 31 * result + isHide.hashCode()
        result = 31 * result + avgPriceRatio.hashCode()
        result = 31 * result + avgPricePeriodType
        result = 31 * result + title.hashCode()
        result = 31 * result + originalTitle.hashCode()
        result = 31 * result + itemId.hashCode()
        result = 31 * result + extPercent.hashCode()
        result = 31 * result + correspondingSkuItemList.hashCode()
        result = 31 * result + extCardRewards.hashCode()
        result = 31 * result + remark.hashCode()
        result = 31 * result + totalStr.hashCode()
        result = 31 * result + totalOriginStr.hashCode()
        result = 31 * result + atOnceGetMoneyStr.hashCode()
        result = 31 * result + atOnceGetGiftStr.hashCode()
        result = 31 * result + atOnceGetGiftOriginStr.hashCode()
        result = 31 * result + finalMonthGetGiftStr.hashCode()
        result = 31 * result + finalMonthGetGiftOriginStr.hashCode()
        result = 31 * result + costKey.hashCode()
        result = 31 * result + payCustomData.hashCode()
        result = 31 * result + cornerMarkStr.hashCode()
        result = 31 * result + exposureData.hashCode()
        // A null thirdSeal or toPayInfo contributes 0 and is never dereferenced.
        result = 31 * result + (thirdSeal?.hashCode() ?: 0)
        result = 31 * result + (toPayInfo?.hashCode() ?: 0)
        result = 31 * result + avgPriceForDayStr.hashCode()
        result = 31 * result + rechargeSensorsData.hashCode()
        return result
    }

}

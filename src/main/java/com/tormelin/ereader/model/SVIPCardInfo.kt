/*
 * Holds one card entry decoded by Gson from JSON keyed by the SerializedName names, and derives
 * display values from it: price ratios, localized period labels and a countdown. The countdown is
 * anchored on lastUpdateTime, so activityEndTime and realActivityLeftTime measure actLeftTime from
 * when the object was built, not from when they are called. copyFromPaymentCorrespondingSkuItem
 * overlays one item's fields onto a copy and keeps every other field, including that timestamp.
 * equals and hashCode are written by hand over the same set of fields, so entries that differ only
 * in lastUpdateTime compare and hash alike.
 */
package com.tormelin.ereader.model

import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.business.CDApplication
import com.tormelin.ereader.util.AppBizUtils
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every constructor parameter has a default, so a missing JSON key leaves that default in place.
 * actLeftTime is in seconds, since activityEndTime multiplies it by 1000. needExpose and code are
 * var and can be changed after decoding. lastUpdateTime has no SerializedName annotation and
 * defaults to the clock at construction.
 */
data class SVIPCardInfo(
    @SerializedName("Id")
    val id: Int = 0,
    @SerializedName("Title")
    val title: String = "",
    @SerializedName("OriginalTitle")
    val originalTitle: String = "",
    @SerializedName("CornerMark")
    val cornerMarkStr: String = "",
    @SerializedName("ActLeftTime")
    val actLeftTime: Long = 0,//倒计时
    @SerializedName("NeedExpose")
    var needExpose: Boolean = true,
    @SerializedName("CostKey")
    val costKey: String = "",
    @SerializedName("RuleText")
    val ruleText: String = "",
    @SerializedName("ShopItem")
    val shopItemId: Int = 0,
    @SerializedName("ItemId")
    val itemId: String = "",
    @SerializedName("AllItemIdList")
    val correspondingSkuItemList: ArrayList<PaymentCorrespondingSkuItem> = arrayListOf(),
    @SerializedName("Code")
    var code: Int = 12,
    @SerializedName("Price")
    // 价格
    val price: Float = 0f,
    @SerializedName("BtnText")
    val btnText: String = "",
    @SerializedName("SubTitle")
    val subTitle: String = "",
    @SerializedName("LocalizedSubTitle")
    val localizedSubTitle: String = "",
    @SerializedName("SvipType")
    val svipType: Int = 0, //订阅类型，1.试用
    @SerializedName("CustomData")
    val payCustomData: String = "",
    @SerializedName("BtnTextIsPrice")
    val btnTextIsPrice: Boolean = false,
    @SerializedName("SubTitleIsPrice")
    val subTitleIsPrice: Boolean = false,
    @SerializedName("OriginalTitleFloat")
    val originalTitleFloat: Float = 0f, //原价
    @SerializedName("PriceTitleFloat")
    val priceTitleFloat: Float = 0f, //现价
    @SerializedName("CardValidityType")
    val cardValidityType: Int = 1, //有效期，1.周卡，2.月卡，3.季卡，4.年卡，5:按天周期
    @SerializedName("IsDefault")
    val isDefault: Boolean = false,
    @SerializedName("ExposureData")
    val exposureData: String = "",  // 曝光上报字段
    @SerializedName("ThirdSeal")
    val thirdSeal: PaymentCorrespondingSkuThirdSeal? = null,
    @SerializedName("ToPayInfo")
    val toPayInfo: PaymentTypeInfo? = null,
    @SerializedName("IsHide")
    val isHide: Boolean = false,//是否隐藏档位
    @SerializedName("Days")
    val days: Int = 0,// 按天周期时生效
    @SerializedName("AvgPriceForDayStr")
    val avgPriceForDayStr: String = "",// 平均单价文案
    @SerializedName("AvgPriceRatio")
    val avgPriceRatio: Float = 0f,
    @SerializedName("AvgPricePeriodType")
    val avgPricePeriodType: Int = 1, //平均价周期类型，1:周卡，2：月卡，3：季卡，5：每天
    @SerializedName("RechargeSensorsData")
    val rechargeSensorsData: String = "",// 神策埋点字段
    var lastUpdateTime: Long = System.currentTimeMillis(),// 上次更新的时间戳 毫秒
):Serializable{
    // Returns originalTitleFloat divided by price, or 0 when price is zero or negative or the
    // ratio is negative; e.g. originalTitleFloat 30 and price 10 give 3.
    val originalPriceRatio: Float
    get() {
        // This guard runs before the division, so a zero price never produces an infinite ratio.
        if (price <= 0) {
            return 0f
        }
        val ratio = originalTitleFloat / price
        if (ratio < 0) {
            return 0f
        }
        return ratio
    }

    // Returns priceTitleFloat divided by price, and falls back to 1 rather than 0. For example,
    // price 0 gives 1, priceTitleFloat 0 gives 1, and 15 over 10 gives 1.5.
    val priceRatio: Float
        get() {
            if (price <= 0) {
                return 1f
            }
            val ratio = priceTitleFloat / price
            if (ratio <= 0) {
                return 1f
            }
            return ratio
        }

    // Absolute end time in milliseconds. For lastUpdateTime 1,000,000 and actLeftTime 59 it gives
    // 1,000,000 + (59 + 1) * 1000 = 1,060,000. With actLeftTime 0 or less, nothing is added to
    // actLeftTime before scaling.
    fun activityEndTime(): Long {
        return lastUpdateTime + (actLeftTime +
                if (actLeftTime > 0) {
                    /**
                     * 剩余时间大于0时多加1s
                     */
                    1
                } else {
                    0
                }) * 1000
    }

    // Both branches copy the same fields from the item; they differ only in cornerMarkStr, which
    // is replaced only when the item has a non-empty corner mark and otherwise keeps this entry's
    // value. The item's priceFloat goes into priceTitleFloat, not price. Fields not listed, such
    // as price, title, actLeftTime and lastUpdateTime, carry over unchanged.
    fun copyFromPaymentCorrespondingSkuItem(correspondingSkuItem: PaymentCorrespondingSkuItem):SVIPCardInfo {
        return if(!correspondingSkuItem.cornerMark.isNullOrEmpty()){
            copy(
                id = correspondingSkuItem.id,
                code = correspondingSkuItem.code,
                itemId = correspondingSkuItem.itemId,
                btnText = correspondingSkuItem.btnText,
                subTitle = correspondingSkuItem.subTitle,
                originalTitle = correspondingSkuItem.originalTitle,
                cardValidityType = correspondingSkuItem.cardValidityType,
                svipType = correspondingSkuItem.svipType,
                localizedSubTitle = correspondingSkuItem.localizedSubTitle,
                priceTitleFloat = correspondingSkuItem.priceFloat,
                cornerMarkStr = correspondingSkuItem.cornerMark,
                thirdSeal = correspondingSkuItem.thirdSeal,
                toPayInfo = correspondingSkuItem.toPayInfo,
                isHide = correspondingSkuItem.isHide,
                avgPriceForDayStr = correspondingSkuItem.avgPriceForDayStr,
                avgPriceRatio = correspondingSkuItem.avgPriceRatio,
            )
        } else {
            copy(
                id = correspondingSkuItem.id,
                code = correspondingSkuItem.code,
                itemId = correspondingSkuItem.itemId,
                btnText = correspondingSkuItem.btnText,
                subTitle = correspondingSkuItem.subTitle,
                originalTitle = correspondingSkuItem.originalTitle,
                cardValidityType = correspondingSkuItem.cardValidityType,
                svipType = correspondingSkuItem.svipType,
                localizedSubTitle = correspondingSkuItem.localizedSubTitle,
                priceTitleFloat = correspondingSkuItem.priceFloat,
                thirdSeal = correspondingSkuItem.thirdSeal,
                toPayInfo = correspondingSkuItem.toPayInfo,
                isHide = correspondingSkuItem.isHide,
                avgPriceForDayStr = correspondingSkuItem.avgPriceForDayStr,
                avgPriceRatio = correspondingSkuItem.avgPriceRatio,
            )
        }
    }

    /**
     * 获取周期单位
     */
    val pricePeriodStr: String get() {
        // Values 1 to 4 map to fixed week, month, quarter and year strings. Any value outside 1 to
        // 5 falls through to the empty string at the end.
        when (cardValidityType) {
            1 -> {
                return CDApplication.getInstance().resources.getString(R.string.package_total_week)
            }

            2 -> {
                return CDApplication.getInstance().resources.getString(R.string.package_total_month)
            }

            3 -> {
                return CDApplication.getInstance().resources.getString(R.string.package_total_quarter)
            }

            4 -> {
                return CDApplication.getInstance().resources.getString(R.string.package_total_year)
            }
            // For type 5 the label depends on days: exactly 1 uses the single-day string, and any
            // other count, including 0, fills the placeholder string. For example, days 7 inserts
            // "7".
            5 ->{
                if(days == 1){
                    return CDApplication.getInstance().resources.getString(R.string.package_total_day)
                }else{
                    return AppBizUtils.formatString(CDApplication.getInstance(),R.string.package_total_day_placeholder,days.toString())
                }
            }
        }
        return ""
    }

    /**
     * 平均价时间周期描述
     */
    val avgPricePeriodStr: String get() {
        // Unlike pricePeriodStr, this has no branch for 4, so type 4 and every other unlisted
        // value give an empty string.
        when(avgPricePeriodType){
            1 ->{
                return CDApplication.getInstance().resources.getString(R.string.per_week)
            }
            2 ->{
                return CDApplication.getInstance().resources.getString(R.string.per_month)
            }
            3 ->{
                return CDApplication.getInstance().resources.getString(R.string.per_quarter)
            }
            5 ->{
                return CDApplication.getInstance().resources.getString(R.string.coin_pack_daily)
            }
            else ->{
                return ""
            }
        }
    }

    /**
     * 是否是免费试用
     */
    fun isFreeTrial():Boolean{
        // Only svipType 1 counts as a free trial; the default 0 does not.
        return svipType == 1
    }

    /**
     * 获取剩余活动时间 秒
     */
    fun realActivityLeftTime():Long{
        // Integer division truncates toward zero, so 1,999 ms left reads as 1 second. After the
        // end time passes the result turns negative, and callers see that sign as is.
        val leftTime = (activityEndTime() - System.currentTimeMillis()) / 1000
        return leftTime
    }

    // lastUpdateTime 不参与 equals/hashCode
    override fun equals(other: Any?): Boolean {
        // Identity short-circuits first. The javaClass check then rejects null and other types
        // before the cast below.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SVIPCardInfo

        // Compares all constructor fields except lastUpdateTime; float fields use primitive
        // comparison. Any field added to the constructor must be added here and in hashCode
        // together, or equal objects could hash differently.
        if (id != other.id) return false
        if (actLeftTime != other.actLeftTime) return false
        if (needExpose != other.needExpose) return false
        if (shopItemId != other.shopItemId) return false
        if (code != other.code) return false
        if (price != other.price) return false
        if (svipType != other.svipType) return false
        if (btnTextIsPrice != other.btnTextIsPrice) return false
        if (subTitleIsPrice != other.subTitleIsPrice) return false
        if (originalTitleFloat != other.originalTitleFloat) return false
        if (priceTitleFloat != other.priceTitleFloat) return false
        if (cardValidityType != other.cardValidityType) return false
        if (isDefault != other.isDefault) return false
        if (isHide != other.isHide) return false
        if (days != other.days) return false
        if (avgPriceRatio != other.avgPriceRatio) return false
        if (avgPricePeriodType != other.avgPricePeriodType) return false
        if (title != other.title) return false
        if (originalTitle != other.originalTitle) return false
        if (cornerMarkStr != other.cornerMarkStr) return false
        if (costKey != other.costKey) return false
        if (ruleText != other.ruleText) return false
        if (itemId != other.itemId) return false
        if (correspondingSkuItemList != other.correspondingSkuItemList) return false
        if (btnText != other.btnText) return false
        if (subTitle != other.subTitle) return false
        if (localizedSubTitle != other.localizedSubTitle) return false
        if (payCustomData != other.payCustomData) return false
        if (exposureData != other.exposureData) return false
        if (thirdSeal != other.thirdSeal) return false
        if (toPayInfo != other.toPayInfo) return false
        if (avgPriceForDayStr != other.avgPriceForDayStr) return false
        if (rechargeSensorsData != other.rechargeSensorsData) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the same fields that equals compares, in the same order, multiplying by 31 at each
        // step. Int fields are added directly, while Long, Boolean, Float, String and list fields
        // contribute their own hashCode.
        var result = id
        result = 31 * result + actLeftTime.hashCode()
        result = 31 * result + needExpose.hashCode()
        result = 31 * result + shopItemId
        result = 31 * result + code
        result = 31 * result + price.hashCode()
        result = 31 * result + svipType
        result = 31 * result + btnTextIsPrice.hashCode()
        result = 31 * result + subTitleIsPrice.hashCode()
        result = 31 * result + originalTitleFloat.hashCode()
        result = 31 * result + priceTitleFloat.hashCode()
        result = 31 * result + cardValidityType
        result = 31 * result + isDefault.hashCode()
        result = 31 * result + isHide.hashCode()
        result = 31 * result + days
        result = 31 * result + avgPriceRatio.hashCode()
        result = 31 * result + avgPricePeriodType
        result = 31 * result + title.hashCode()
        result = 31 * result + originalTitle.hashCode()
        result = 31 * result + cornerMarkStr.hashCode()
        result = 31 * result + costKey.hashCode()
        result = 31 * result + ruleText.hashCode()
        result = 31 * result + itemId.hashCode()
        result = 31 * result + correspondingSkuItemList.hashCode()
        result = 31 * result + btnText.hashCode()
        result = 31 * result + subTitle.hashCode()
        result = 31 * result + localizedSubTitle.hashCode()
        result = 31 * result + payCustomData.hashCode()
        result = 31 * result + exposureData.hashCode()
        // Null nested objects contribute 0, matching equals, which treats two nulls as equal.
        result = 31 * result + (thirdSeal?.hashCode() ?: 0)
        result = 31 * result + (toPayInfo?.hashCode() ?: 0)
        result = 31 * result + avgPriceForDayStr.hashCode()
        result = 31 * result + rechargeSensorsData.hashCode()
        // lastUpdateTime is left out, so refreshing it does not move an entry to a different hash
        // bucket in a set or map.
        return result
    }
}

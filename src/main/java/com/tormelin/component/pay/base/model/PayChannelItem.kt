package com.tormelin.component.pay.base.model

/**
 * One pay channel of the pay server's config: payCode is the app's code for it, payId and payType
 * the server's ids that the channel's pay page is given.
 */
data class PayChannelItem(
    val payCode: Int = 0,
    val payId: Int = 0,
    val payType: Int = 0,
    val name: String = ""
)

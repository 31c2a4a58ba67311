package com.tormelin.ereader.repository

object RechargePackageManager {

    /** Bus key: a package's pay request item, posted when its order page opens. */
    const val UPDATE_PAY_REQUEST_ITEM = "updatePayRequestItem"
}

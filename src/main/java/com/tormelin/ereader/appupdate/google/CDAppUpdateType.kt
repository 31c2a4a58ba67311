package com.tormelin.ereader.appupdate.google

import com.google.android.play.core.install.model.AppUpdateType

/**
 * The Play update flows the app asks for; value is Play's AppUpdateType.
 */
enum class CDAppUpdateType(val value: Int) {
    FLEXIBLE(AppUpdateType.FLEXIBLE),
    IMMEDIATE(AppUpdateType.IMMEDIATE),
}

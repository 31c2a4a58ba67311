package com.tormelin.ereader.bizdiff

import android.app.Application
import com.tormelin.ereader.core.business.CDConfigs

/**
 * What differs between the abroad and the domestic builds.
 */
object BizDiffManager {

    var isAbroad = false
        private set

    fun init(application: Application) {
        isAbroad = CDConfigs.isAbroad
    }
}

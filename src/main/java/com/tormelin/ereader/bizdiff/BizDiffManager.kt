package com.tormelin.ereader.bizdiff

import android.app.Application

/**
 * What differs between the abroad and the domestic builds. CDConfigs.isAbroad already tells the
 * two apart, so there is nothing to set up here yet.
 */
object BizDiffManager {

    fun init(application: Application) = Unit
}

/*
 * Wraps a context with a theme and pins its override configuration to the one given at
 * construction by copying it into whatever configuration the framework passes in.
 */
package com.tormelin.component.customservice.view

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.view.ContextThemeWrapper

/**
 * 覆写配置时，始终套用构造时传入的 Configuration。
 */
class ConfigurationContextWrapper(
    base: Context,
    private val baseConfiguration: Configuration,
    themeResId: Int,
) : ContextThemeWrapper(base, themeResId) {

    override fun applyOverrideConfiguration(configuration: Configuration?) {
        // 无论 framework 想做什么覆写，这里都先回到我们自己的配置源。
        configuration?.setTo(baseConfiguration)
        super.applyOverrideConfiguration(configuration)
    }
}

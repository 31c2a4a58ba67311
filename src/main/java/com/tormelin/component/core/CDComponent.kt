package com.tormelin.component.core

import android.app.Application
import android.content.Context

/**
 * Entry point of the shared components: the application context and the current configs.
 */
object CDComponent {

    lateinit var context: Context
        private set

    var configs = CDComponentConfigs()
        private set

    fun init(application: Application, configs: CDComponentConfigs) {
        context = application
        this.configs = configs
    }

    fun setLangId(langId: Int) {
        configs.setLangId(langId)
    }
}

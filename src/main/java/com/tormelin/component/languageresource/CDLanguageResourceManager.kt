package com.tormelin.component.languageresource

import android.app.Application
import android.content.Context
import android.content.res.Resources
import dev.b3nedikt.restring.Restring
import java.util.Locale

/**
 * Serves downloaded language strings (and images) in place of the built-in resources, through
 * Restring.
 */
object CDLanguageResourceManager {

    var supportedLocales: List<Locale> = emptyList()
        private set

    /** Folder of the current language's downloaded images; null when there is none. */
    var localeDrawableFilePath: String? = null
        private set

    fun init(context: Context, supportedLocales: List<Locale>, builtInLocale: Locale) {
        this.supportedLocales = supportedLocales
        Restring.locale = builtInLocale
    }

    fun isUseDynamicLangResource() = true

    fun wrapRestringContext(context: Context): Context = Restring.wrapContext(context)

    /** An activity's context whose resources serve the downloaded strings. */
    fun wrapActivityContext(context: Context): Context = Restring.wrapContext(context)

    fun wrapActivityResources(context: Context): Resources? = Restring.wrapContext(context).resources

    fun clearLocaleStrings(locale: Locale) = Restring.clearStrings(locale)

    fun setDefaultLocaleAndStrings(locale: Locale, strings: Map<String, String>) {
        Restring.locale = locale
        Restring.putStrings(locale, strings)
    }

    fun clearLocaleCDResource() {
        localeDrawableFilePath = null
    }

    fun setLocaleDrawableFilePath(application: Application, path: String) {
        localeDrawableFilePath = path
    }
}

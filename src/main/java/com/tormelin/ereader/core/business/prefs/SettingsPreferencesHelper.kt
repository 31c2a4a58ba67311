package com.tormelin.ereader.core.business.prefs

import android.content.Context
import android.content.SharedPreferences
import com.tormelin.ereader.core.business.CDApplication

/**
 * App settings: install state, privacy consent and the chosen language.
 */
object SettingsPreferencesHelper {

    private val prefs: SharedPreferences
        get() = CDApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * True on the first start after install only; the first call records the install.
     */
    fun isFirstInstall(): Boolean {
        val first = prefs.getBoolean("firstInstall", true)
        if (first) {
            prefs.edit().putBoolean("firstInstall", false).apply()
        }
        return first
    }

    fun isAgreedPrivacy() = prefs.getBoolean("agreedPrivacy", false)

    /**
     * -1 (LANG_ID_UNKNOWN) until a language is stored.
     */
    var currentLangId: Int
        get() = prefs.getInt("currentLangId", -1)
        set(value) = prefs.edit().putInt("currentLangId", value).apply()
}

/*
 * A named wrapper around one private SharedPreferences file: each getter takes a default, and each
 * putter writes one key with apply.
 */
package com.tormelin.ereader.sharedprefs

import android.content.Context
import android.content.SharedPreferences
import com.tormelin.ereader.core.business.CDApplication

/**
 * One preference file, read and written by key.
 */
class KeyValuePrefs(private val name: String) {

    /**
     * Looked up from the application context on every access rather than stored.
     */
    private val prefs: SharedPreferences
        get() = CDApplication.getAppContext().getSharedPreferences(name, Context.MODE_PRIVATE)

    fun getBoolean(key: String, default: Boolean) = prefs.getBoolean(key, default)

    /**
     * apply changes memory at once and writes to disk in the background, so the write's success is
     * not reported.
     */
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    /**
     * A null from SharedPreferences falls back to the given default, which keeps the return type
     * non-null.
     */
    fun getString(key: String, default: String): String = prefs.getString(key, default) ?: default

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    fun getInt(key: String, default: Int) = prefs.getInt(key, default)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun getLong(key: String, default: Long) = prefs.getLong(key, default)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
}

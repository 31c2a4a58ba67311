// Stand-in for the unserved Restring SDK (dev.b3nedikt.restring): only the members this app calls,
// plus a minimal in-memory string store and a wrapping Resources that serves those strings.
package dev.b3nedikt.restring

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object Restring {

    /** The locale whose stored strings the wrapped resources serve. */
    @Volatile
    var locale: Locale = Locale.getDefault()

    private val store = ConcurrentHashMap<Locale, Map<String, CharSequence>>()

    fun putStrings(locale: Locale, strings: Map<String, CharSequence>) {
        store.merge(locale, HashMap(strings)) { old, new -> old + new }
    }

    fun clearStrings(locale: Locale) {
        store.remove(locale)
    }

    fun getString(locale: Locale, key: String): CharSequence? = store[locale]?.get(key)

    fun wrapContext(base: Context): Context = object : ContextWrapper(base) {
        private val res by lazy { RestringResources(base.resources) }
        override fun getResources(): Resources = res
    }

    @Suppress("DEPRECATION")
    private class RestringResources(private val base: Resources) :
        Resources(base.assets, base.displayMetrics, base.configuration) {

        private fun stored(id: Int): CharSequence? =
            runCatching { base.getResourceEntryName(id) }.getOrNull()?.let { Restring.getString(Restring.locale, it) }

        override fun getText(id: Int): CharSequence = stored(id) ?: base.getText(id)

        override fun getString(id: Int): String = stored(id)?.toString() ?: base.getString(id)

        override fun getString(id: Int, vararg formatArgs: Any?): String =
            String.format(Restring.locale, getString(id), *formatArgs)
    }
}

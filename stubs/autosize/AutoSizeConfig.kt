// Stand-in for the unserved AndroidAutoSize library (me.jessyan.autosize): only the members this app
// calls. The real library adapts screen density; this plain stand-in just records the font-scale flag.
package me.jessyan.autosize

class AutoSizeConfig private constructor() {

    var isExcludeFontScale: Boolean = false
        private set

    fun setExcludeFontScale(exclude: Boolean): AutoSizeConfig {
        isExcludeFontScale = exclude
        return this
    }

    companion object {
        private val instance = AutoSizeConfig()

        @JvmStatic
        fun getInstance(): AutoSizeConfig = instance
    }
}

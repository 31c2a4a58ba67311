package com.tormelin.ereader.util

import android.content.Context
import com.tormelin.ereader.model.LocalNdActionExtraParams
import com.tormelin.ereader.web.WebViewActivity

/**
 * The app's link router: opens the screen a link names. A link it does not know does nothing.
 */
object NdActionUtil {

    fun openAction(context: Context?, action: String?, params: LocalNdActionExtraParams = LocalNdActionExtraParams()) {
        if (context == null || action.isNullOrBlank()) return
        val link = action.trim()
        if (link.startsWith("http://", ignoreCase = true) || link.startsWith("https://", ignoreCase = true)) {
            WebViewActivity.start(context, link)
        }
    }
}

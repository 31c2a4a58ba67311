package com.tormelin.ereader.util

import android.content.Context
import com.tormelin.ereader.model.LocalNdActionExtraParams
import com.tormelin.ereader.model.ReadIntentionData
import com.tormelin.ereader.ui.activity.ReadBookActivity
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
        } else if (link.startsWith("ndaction:readonline(", ignoreCase = true)) {
            // ndaction:readonline(bookid=…&chapterindex=…&pageindex=…) opens the reader there.
            val args = link.substringAfter('(').substringBeforeLast(')').split('&')
                .associate { it.substringBefore('=').lowercase() to it.substringAfter('=', "") }
            ReadBookActivity.startReadBook(
                context,
                ReadIntentionData(args["bookid"].orEmpty(), "", args["chapterindex"]?.toIntOrNull() ?: 0, args["pageindex"]?.toIntOrNull() ?: 0)
            )
        }
    }
}

package com.tormelin.ereader.core.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object ToastUtil {

    /**
     * message is a String or a string resource id; a null message shows nothing.
     */
    fun showToast(context: Context, message: Any?) {
        message ?: return
        val text = if (message is Int) context.getString(message) else message.toString()
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
     */
    fun showToast(context: Context, @StringRes textId: Int, duration: Int) {
        Toast.makeText(context, textId, duration).show()
    }
}

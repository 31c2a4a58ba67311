package com.tormelin.ereader.core.util

import android.content.Context
import android.widget.Toast

object ToastUtil {

    /**
     * message is a String or a string resource id.
     */
    fun showToast(context: Context, message: Any) {
        val text = if (message is Int) context.getString(message) else message.toString()
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}

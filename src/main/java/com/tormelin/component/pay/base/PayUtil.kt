package com.tormelin.component.pay.base

import android.util.Base64

object PayUtil {
    /**
     * Base64 of the text's UTF-8 bytes, on one line.
     */
    fun base64EncodeToString(text: String): String =
        Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
}

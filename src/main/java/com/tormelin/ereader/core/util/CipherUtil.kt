package com.tormelin.ereader.core.util

import java.security.MessageDigest

object CipherUtil {
    /**
     * A file name made from any text: the MD5 of it in hex, the same for the same text.
     */
    fun encodeFileName(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}

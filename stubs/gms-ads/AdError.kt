// Stand-in for the Google Mobile Ads SDK (not served here): the error a failed load or show reports,
// as a code and a message.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String) {

    override fun toString(): String = "$code: $message"
}

class LoadAdError(code: Int, message: String) : AdError(code, message)

// Stand-in for the Google Mobile Ads SDK (not served here): the request an ad load carries, with an
// optional content URL, and the load error codes.
package com.google.android.gms.ads

class AdRequest private constructor(val contentUrl: String?) {

    class Builder {

        private var contentUrl: String? = null

        fun setContentUrl(contentUrl: String): Builder = apply { this.contentUrl = contentUrl }

        fun build(): AdRequest = AdRequest(contentUrl)
    }

    companion object {
        const val ERROR_CODE_INVALID_REQUEST = 1
    }
}

// Stand-in for Google's User Messaging Platform SDK (not served here): the form's callback.
package com.google.android.ump

interface ConsentForm {

    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }
}

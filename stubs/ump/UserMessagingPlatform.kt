// Stand-in for Google's User Messaging Platform SDK (not served here). No form is drawn: the
// consent a user would give comes from the setting (system property) ump.consent: "given" or
// "refused" make a form required and answer it so; anything else, "not_required" by default, needs
// no form. The consent state lives for the process.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object UserMessagingPlatform {

    private val mainHandler = Handler(Looper.getMainLooper())

    private val consentSetting get() = System.getProperty("ump.consent", "not_required")

    private enum class Status { UNKNOWN, NOT_REQUIRED, REQUIRED, OBTAINED }

    private object Consent : ConsentInformation {
        @Volatile
        var status = Status.UNKNOWN

        @Volatile
        var given = false

        override fun requestConsentInfoUpdate(
            activity: Activity,
            params: ConsentRequestParameters,
            onSuccess: ConsentInformation.OnConsentInfoUpdateSuccessListener,
            onFailure: ConsentInformation.OnConsentInfoUpdateFailureListener,
        ) {
            mainHandler.post {
                if (status != Status.OBTAINED) {
                    status = if (consentSetting == "given" || consentSetting == "refused") Status.REQUIRED else Status.NOT_REQUIRED
                }
                onSuccess.onConsentInfoUpdateSuccess()
            }
        }

        override fun canRequestAds() = status == Status.NOT_REQUIRED || (status == Status.OBTAINED && given)

        override fun reset() {
            status = Status.UNKNOWN
            given = false
        }
    }

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = Consent

    /**
     * "Shows" the form when one is required: the user answers as the setting says.
     */
    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        mainHandler.post {
            if (Consent.status == Status.REQUIRED) {
                Consent.given = consentSetting == "given"
                Consent.status = Status.OBTAINED
            }
            listener.onConsentFormDismissed(null)
        }
    }
}

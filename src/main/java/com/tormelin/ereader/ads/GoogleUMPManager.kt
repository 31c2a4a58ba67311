/*
 * Tracks whether ads may be requested under Google User Messaging Platform consent, and tells the
 * rest of the app when that answer changes. requestConsentInfo fetches the ConsentInformation once
 * and starts a refresh in the background. gatherConsentIfNeeded refreshes again, lets the library
 * show a consent form if one is required, and reports the result to a listener. Both paths end in
 * postCanRequestAdsChanged. It recomputes the answer, stores it in canRequestAds, and posts on the
 * "googleUMPChanged" bus channel only when the value flips. gatherConsentIfNeeded depends on
 * requestConsentInfo having run first; until then it has no consent object and falls back on the
 * user's hasUmp flag.
 */
package com.tormelin.ereader.ads

import android.app.Activity
import android.content.Context
import com.tormelin.ereader.core.business.user.UserManager
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.jeremyliao.liveeventbus.LiveEventBus

object GoogleUMPManager {

    /**
     * Set only by requestConsentInfo. While it is null, computeCanRequestAds answers false for any
     * user whose hasUmp is true.
     */
    private var consentInformation: ConsentInformation? = null

    /**
     * The last answer of computeCanRequestAds that was stored. postCanRequestAdsChanged compares
     * against it to decide whether to post.
     */
    var canRequestAds: Boolean = false
        private set

    private var consentRequested = false

    fun requestConsentInfo(activity: Activity) {
        // The flag is set before the request is made, so there is one attempt per process,
        // whatever its outcome.
        if (consentRequested) return
        consentRequested = true
        val consentInfo = UserMessagingPlatform.getConsentInformation(activity.applicationContext)
        consentInformation = consentInfo
        // Seeds the cached value without posting, so the bus fires only when a later recomputation
        // differs from this one.
        canRequestAds = computeCanRequestAds()
        val params = buildRequestParameters(activity)
        consentInfo.requestConsentInfoUpdate(
            activity,
            params,
            { onConsentInfoUpdateSucceeded() },
            { formError -> onConsentInfoUpdateFailed(formError) },
        )
    }

    fun gatherConsentIfNeeded(
        activity: Activity,
        listener: OnConsentGatheringCompleteListener,
    ) {
        // Ads are already allowed: report true at once, without refreshing or showing a form.
        if (computeCanRequestAds()) {
            listener.onConsentGatheringComplete(true, null)
            postCanRequestAdsChanged()
            return
        }
        val consentInfo = consentInformation
        if (consentInfo == null) {
            // This is reached only when computeCanRequestAds returned false, which means hasUmp is
            // true, so this normally reports false.
            val hasUmp = UserManager.getUser()?.hasUmp == true
            listener.onConsentGatheringComplete(!hasUmp, null)
            postCanRequestAdsChanged()
            return
        }
        val params = buildRequestParameters(activity)
        // Refresh first. Success goes on to the form, and failure reports false with the error.
        consentInfo.requestConsentInfoUpdate(
            activity,
            params,
            { gatherConsent(activity, listener) },
            { formError -> onConsentFormError(listener, formError) },
        )
    }

    private fun onConsentInfoUpdateSucceeded() {
        postCanRequestAdsChanged()
    }

    private fun onConsentInfoUpdateFailed(formError: FormError) {
        postCanRequestAdsChanged()
    }

    private fun gatherConsent(activity: Activity, listener: OnConsentGatheringCompleteListener) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { loadError ->
            onConsentFormCompleted(listener, loadError)
        }
    }

    private fun onConsentFormCompleted(
        listener: OnConsentGatheringCompleteListener,
        loadError: FormError?,
    ) {
        // Reports what the consent now allows; a form that failed to load is handed on too.
        listener.onConsentGatheringComplete(computeCanRequestAds(), loadError)
        postCanRequestAdsChanged()
    }

    private fun onConsentFormError(
        listener: OnConsentGatheringCompleteListener,
        formError: FormError,
    ) {
        // A failed refresh always reports false, even if earlier consent had allowed ads.
        listener.onConsentGatheringComplete(false, formError)
        postCanRequestAdsChanged()
    }

    fun buildRequestParameters(@Suppress("UNUSED_PARAMETER") context: Context): ConsentRequestParameters {
        return ConsentRequestParameters.Builder().build()
    }

    /**
     * For example, if consent turns false into true, one Unit is posted; repeated calls in the
     * same state post nothing.
     */
    fun postCanRequestAdsChanged() {
        val now = computeCanRequestAds()
        if (canRequestAds != now) {
            canRequestAds = now
            LiveEventBus.get<Unit>("googleUMPChanged").post(Unit)
        }
    }

    // Users without UMP may always request ads; otherwise the consent state decides.
    fun computeCanRequestAds(): Boolean {
        // A missing user counts as hasUmp false, so the result is true.
        val userHasUmp = UserManager.getUser()?.hasUmp == true
        var result = true
        if (userHasUmp) {
            result = consentInformation?.canRequestAds() == true
        }
        return result
    }

    /**
     * canLoadAd can be true while error is set, when the consent form failed to load but the
     * existing consent already allows ads.
     */
    interface OnConsentGatheringCompleteListener {
        fun onConsentGatheringComplete(canLoadAd: Boolean, error: FormError?)
    }
}

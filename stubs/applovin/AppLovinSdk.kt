// Stand-in for the AppLovin SDK (not served here): the SDK entry point. It keeps the application
// context and answers initialisation on the main looper; it serves no real ads.
package com.applovin.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.ads.MaxRewardedAd

/**
 * One instance per application context. Every SDK entry point that takes a context records it
 * here, and MaxAdView, which gets none, builds itself on it.
 */
class AppLovinSdk private constructor(val applicationContext: Context) {

    fun interface SdkInitializationListener {
        fun onSdkInitialized()
    }

    /**
     * The rewarded ads of this application, one per ad unit, as MaxRewardedAd.getInstance hands
     * them out.
     */
    internal val rewardedAds = HashMap<String, MaxRewardedAd>()

    /**
     * Nothing to fetch: the SDK is ready once the main looper runs the answer.
     */
    fun initializeSdk(listener: SdkInitializationListener?) {
        postToMain { listener?.onSdkInitialized() }
    }

    companion object {

        private var instance: AppLovinSdk? = null

        /**
         * A new application context (a new process, or a new test application) gets a new
         * instance, so no state outlives its application.
         */
        @JvmStatic
        fun getInstance(context: Context): AppLovinSdk {
            val appContext = context.applicationContext ?: context
            return instance?.takeIf { it.applicationContext === appContext }
                ?: AppLovinSdk(appContext).also { instance = it }
        }

        internal fun requireApplicationContext(): Context =
            instance?.applicationContext
                ?: throw IllegalStateException("AppLovinSdk.getInstance(context) has not been called")

        /**
         * Every answer of the SDK comes later, on the main looper, never inside the call.
         */
        internal fun postToMain(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}

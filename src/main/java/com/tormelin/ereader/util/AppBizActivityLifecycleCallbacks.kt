/*
 * Tracks the last resumed activity through a weak reference, so topActivity never keeps a
 * destroyed activity alive. The reference is cleared only when that same activity is destroyed.
 */
package com.tormelin.ereader.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Keeps the activity that is currently resumed.
 */
class AppBizActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    override fun onActivityResumed(activity: Activity) {
        topActivityRef = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Identity check: destroying any other activity leaves the reference alone. Pausing never
        // clears it, so topActivity may be a paused activity.
        if (topActivityRef?.get() === activity) topActivityRef = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    companion object {
        private var topActivityRef: WeakReference<Activity>? = null

        val topActivity: Activity?
            get() = topActivityRef?.get()
    }
}

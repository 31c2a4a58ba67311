/*
 * Sets isForeground on the observed lifecycle's start and stop. The flag is false until the first
 * start, and only this class can write it.
 */
package com.tormelin.ereader.util

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Tracks whether the app is in the foreground.
 */
class AppBizProcessLifecycleObserver : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        isForeground = true
    }

    override fun onStop(owner: LifecycleOwner) {
        isForeground = false
    }

    companion object {
        @Volatile
        var isForeground = false
            private set
    }
}

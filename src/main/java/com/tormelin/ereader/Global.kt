package com.tormelin.ereader

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner

object Global {

    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Observes the whole process going to the foreground and background; registers on the main
     * thread, as the lifecycle requires.
     */
    fun registerProcessLifecycleObserver(observer: LifecycleObserver) {
        mainHandler.post { ProcessLifecycleOwner.get().lifecycle.addObserver(observer) }
    }
}

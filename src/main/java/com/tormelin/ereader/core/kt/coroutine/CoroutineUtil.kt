package com.tormelin.ereader.core.kt.coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object CoroutineUtil {
    /** Process-wide scope for background work; one failed job does not cancel the others. */
    val globalIOCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** A new scope on the main thread, for work that shows UI when it is done. */
    fun mainCoroutineScope() = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}

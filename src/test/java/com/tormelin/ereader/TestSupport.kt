package com.tormelin.ereader

import android.os.Looper
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.stubserver.StubServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/**
 * Starts the stand-in server (once, so its address stays what the app's pay module was set up
 * with) with dataFile's data and points the app at it; call before the Application starts.
 */
fun useStubServer(dataFile: File = File(System.getProperty("stub.data", "stubs/server/data.json"))) {
    System.setProperty(CDConfigs.SERVER_URL_PROPERTY, StubServer.start(dataFile))
}

/**
 * Runs the main looper, advancing its clock, until condition holds or timeoutMillis pass.
 */
fun runMainLooperUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return true
        Thread.sleep(20)
    }
    return condition()
}

/**
 * Pauses, stops and destroys each activity still alive, so nothing it left posted runs into the
 * next test.
 */
fun closeAll(controllers: List<ActivityController<*>>) {
    for (c in controllers) if (!c.get().isDestroyed) {
        runCatching { c.pause() }
        runCatching { c.stop() }
        runCatching { c.destroy() }
    }
}

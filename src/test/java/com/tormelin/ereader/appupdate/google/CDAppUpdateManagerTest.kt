/*
 * Checks CDAppUpdateManager when Robolectric offers no Play Store. startUpdate must report exactly
 * one error that names the Play Store. A manager released straight after startUpdate must report
 * nothing at all. Callbacks arrive on the main looper, which runMainLooperUntil drives.
 */
package com.tormelin.ereader.appupdate.google

import android.app.Activity
import com.tormelin.ereader.runMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CDAppUpdateManagerTest {

    private val events = mutableListOf<String>()

    private val listener = object : CDAppUpdateListener {
        override fun onUpdateFailed() { events += "failed" }
        override fun onUpdateCancelled() { events += "cancelled" }
        override fun onUserSelect(select: CDAppUpdateUserSelectType) { events += "select $select" }
        override fun onUpdateError(exception: Exception) { events += "error ${exception.message}" }
        override fun onUpdateAvailabilityChecked(updateAvailable: Boolean) { events += "available $updateAvailable" }
        override fun onUpdateDownloaded() { events += "downloaded" }
    }

    @Test
    fun withoutThePlayStoreTheListenerHearsAnErrorAndNothingAfterRelease() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        CDAppUpdateManager().startUpdate(activity, CDAppUpdateType.FLEXIBLE, listener)
        // Waits up to 5000 ms for any event; the assertions that follow require the only event to
        // be the error.
        assertTrue(runMainLooperUntil(5000) { events.isNotEmpty() })
        assertEquals(1, events.size)
        assertTrue(events[0], events[0].startsWith("error") && "Play Store" in events[0])

        events.clear()
        // release() follows startUpdate at once, before the looper runs, so any queued result must
        // be dropped.
        CDAppUpdateManager().apply { startUpdate(activity, CDAppUpdateType.IMMEDIATE, listener) }.release()
        // The predicate is always false, so the looper runs the full 2000 ms and any late callback
        // would have time to arrive.
        runMainLooperUntil(2000) { false }
        assertEquals(emptyList<String>(), events)
    }
}

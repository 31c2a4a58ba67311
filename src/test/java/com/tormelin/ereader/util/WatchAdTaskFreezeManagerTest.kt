/*
 * Drives WatchAdTaskFreezeManager on the Robolectric main looper. A freeze reports the share of
 * its time still left to the listener in one-second steps, from 1 down to 0. release stops any
 * further reports.
 */
package com.tormelin.ereader.util

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WatchAdTaskFreezeManagerTest {

    @Test
    fun theFreezeRunsForTheServersTimeAndItsListenerHearsTheShareLeft() {
        val percents = mutableListOf<Float>()
        val manager = WatchAdTaskFreezeManager()
        manager.setFreezePercentListener { percents += it }

        // The server's default freeze is 10 s.
        manager.freeze()
        assertTrue(manager.isFreezing())
        // idleFor advances the clock 5 s and runs whatever falls due. The report at the start plus
        // one per elapsed second give six values, which are rounded to one decimal to absorb float
        // drift.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf(1f, 0.9f, 0.8f, 0.7f, 0.6f, 0.5f), percents.map { Math.round(it * 10) / 10f })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // After the full 10 s the freeze has ended, and its last report is exactly 0.
        assertFalse(manager.isFreezing())
        assertEquals(0f, percents.last())

        manager.freeze()
        manager.release()
        val heard = percents.size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // A released freeze must post nothing more, so the count stays where it was.
        assertEquals(heard, percents.size)
    }
}

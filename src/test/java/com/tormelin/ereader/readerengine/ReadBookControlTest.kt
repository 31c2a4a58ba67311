/*
 * Checks the ReadBookControl singleton that holds the reader's settings: its setters clamp text
 * size, line spacing and margins to their constants, the clamped value is written to the
 * "app_prefs" preferences, and the day/night toggle switches to NIGHT and then back to whichever
 * day theme was current before.
 */
package com.tormelin.ereader.readerengine

import com.tormelin.ereader.readerengine.ReadBookControl.ReadTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReadBookControlTest {

    @Test
    fun settingsAreKeptInPreferencesClampedToTheirBoundsAndDayNightReturnsToTheDayThemePicked() {
        val control = ReadBookControl.getInstance()
        assertEquals(ReadTheme.DAY, control.currentTheme)
        // 100 is above the maximum and 1 is below the minimum; each read returns the bound it was
        // clamped to.
        control.textSize = 100
        assertEquals(ReadBookControl.MAX_TEXT_SIZE, control.textSize)
        control.textSize = 1
        assertEquals(ReadBookControl.MIN_TEXT_SIZE, control.textSize)
        control.lineSpacing = 99
        assertEquals(ReadBookControl.MAX_LINE_SPACING, control.lineSpacing)
        // -5 is clamped to 0 and 500 to MAX_MARGIN.
        control.marginHorizontal = -5
        control.marginVertical = 500
        assertEquals(0 to ReadBookControl.MAX_MARGIN, control.marginHorizontal to control.marginVertical)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0)
        // The stored value is the clamped one from the last write, MIN_TEXT_SIZE.
        assertEquals(ReadBookControl.MIN_TEXT_SIZE, prefs.getInt("readTextSize", -1))

        control.currentTheme = ReadTheme.PAPER
        // PAPER is current before the toggle, so the second toggle restores PAPER rather than DAY.
        control.toggleDayNightTheme()
        assertTrue(control.isNightMode)
        assertEquals(ReadTheme.NIGHT, control.currentTheme)
        control.toggleDayNightTheme()
        assertFalse(control.isNightMode)
        assertEquals(ReadTheme.PAPER, control.currentTheme)
    }
}

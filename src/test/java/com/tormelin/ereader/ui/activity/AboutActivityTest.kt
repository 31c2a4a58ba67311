/*
 * Checks the About screen: the version text, a view that stays hidden, the version code revealed
 * on the twentieth tap of the version view, and the clear-cache button deleting the whole read
 * cache directory.
 */
package com.tormelin.ereader.ui.activity

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.runMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun aboutShowsTheVersionRevealsTheCodeAfterTwentyTapsAndClearsTheReadCache() {
        // The taps are counted within 30 s: start well after the device's boot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val versionView = activity.findViewById<TextView>(R.id.versionView)
        val versionCodeView = activity.findViewById<TextView>(R.id.versionCodeView)

        assertEquals("Version 1.0.0", versionView.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.qqView).visibility)
        // 19 taps leave the code hidden; the 20th reveals it.
        repeat(19) { versionView.performClick() }
        assertEquals(View.GONE, versionCodeView.visibility)
        versionView.performClick()
        assertEquals(View.VISIBLE, versionCodeView.visibility)
        assertEquals("1", versionCodeView.text.toString())

        // A file inside a subdirectory makes the cache a non-empty tree, and the test then waits
        // for the cache directory itself to be gone.
        val chapter = File(AppBizDataManager.getReadCacheDir(), "b1/c1.txt")
        chapter.parentFile!!.mkdirs()
        chapter.writeText("cached")
        activity.findViewById<View>(R.id.clearReadCacheView).performClick()
        assertTrue(runMainLooperUntil { !File(AppBizDataManager.getReadCacheDir()).exists() })
    }
}

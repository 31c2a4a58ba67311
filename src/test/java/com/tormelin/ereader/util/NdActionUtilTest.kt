/*
 * Checks that NdActionUtil.openAction starts WebViewActivity only for a web link. An unknown
 * ndaction page, a mailto link and null start nothing. An upper-case HTTPS link with surrounding
 * spaces opens the page, with the trimmed url as its "url" extra.
 */
package com.tormelin.ereader.util

import android.app.Activity
import com.tormelin.ereader.web.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NdActionUtilTest {

    @Test
    fun aWebLinkOpensTheWebPageAndAnUnknownOrEmptyLinkDoesNothing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val app = shadowOf(activity.application)

        NdActionUtil.openAction(activity, "ndaction:nosuchpage(id=1)")
        NdActionUtil.openAction(activity, "mailto:reader@localhost")
        NdActionUtil.openAction(activity, null)
        // nextStartedActivity is null only if none of the three calls above started an activity.
        assertNull(app.nextStartedActivity)

        NdActionUtil.openAction(activity, " HTTPS://localhost/page.html ")
        val opened = app.nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, opened.component?.className)
        assertEquals("HTTPS://localhost/page.html", opened.getStringExtra("url"))
    }
}

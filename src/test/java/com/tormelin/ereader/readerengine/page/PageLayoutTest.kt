/*
 * Calls PageLayout.layout directly on a 600 by 900 page with line spacing 1.5 and a title paint
 * 1.3 times the body size, using chapter texts from stubs/server/data.json. The checks are that
 * every word survives in order, that no line is wider than the page, that each page's last line
 * ends within its height, and that the reserved area for a pay hint lies below the text.
 */
package com.tormelin.ereader.readerengine.page

import android.graphics.Paint
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PageLayoutTest {

    private val width = 600f
    private val height = 900f
    private val spacing = 1.5f

    /** A chapter's text from the stand-in server's data. */
    private fun chapterText(bookIndex: Int, chapterIndex: Int): String =
        JsonParser.parseString(File("stubs/server/data.json").readText()).asJsonObject
            .getAsJsonArray("books")[bookIndex].asJsonObject
            .getAsJsonArray("chapters")[chapterIndex].asJsonObject["content"].asString

    private fun paint(size: Float) = Paint().apply { textSize = size }

    /**
     * reserve is the height kept free below the text; it is zero for an ordinary chapter.
     */
    private fun layout(text: String, size: Float, reserve: Float = 0f) =
        PageLayout.layout("Chapter 1", text, paint(size * 1.3f), paint(size), width, height, spacing, reserve)

    /**
     * Comparing by words means the line breaks and spaces introduced by wrapping do not matter.
     */
    private fun words(s: String) = s.split(Regex("\\s+")).filter { it.isNotEmpty() }

    @Test
    fun aLargerTextSizeGivesMorePagesKeepingEveryWordInOrderAndNoPageOverflows() {
        val text = chapterText(0, 0)
        val small = layout(text, 32f)
        val large = layout(text, 48f)

        assertTrue("${small.pages.size} pages at 32px, ${large.pages.size} at 48px", large.pages.size > small.pages.size)
        assertTrue(small.pages.size > 1)
        for ((result, size) in listOf(small to 32f, large to 48f)) {
            val lines = result.pages.flatten()
            assertEquals(listOf("Chapter", "1"), words(lines.filter { it.isTitle }.joinToString(" ") { it.text }))
            assertEquals(words(text), words(lines.filter { !it.isTitle }.joinToString(" ") { it.text }))
            result.pages.forEach { page ->
                val last = page.last()
                // Line height is the text size times the spacing: at 32 px the body line is 48 px
                // and the title line is 41.6 × 1.5 = 62.4 px.
                val lineHeight = (if (last.isTitle) size * 1.3f else size) * spacing
                assertTrue("a line ends at ${last.top + lineHeight} of $height", last.top + lineHeight <= height)
                page.forEach { line -> assertTrue(paint(if (line.isTitle) size * 1.3f else size).measureText(line.text) <= width) }
            }
        }
    }

    @Test
    fun aLockedChaptersPreviewKeepsTheReservedHeightBelowItsTextOnItsLastPageOrOnANewPageWhenItDoesNotFit() {
        // The text before the first blank line of chapter index 1, that is, its first paragraph.
        val preview = chapterText(0, 1).substringBefore("\n\n")
        fun assertReservedBelowText(reserve: Float): PageLayout.Result {
            val result = layout(preview, 32f, reserve)
            assertTrue(result.pages.first().first().isTitle)
            assertEquals(words(preview), words(result.pages.flatten().filter { !it.isTitle }.joinToString(" ") { it.text }))
            // The bottom of the text on the last page; it is 0 when that page has no lines.
            val textBottom = result.pages.last().maxOfOrNull { it.top + (if (it.isTitle) 32f * 1.3f else 32f) * spacing } ?: 0f
            assertTrue("reserved from ${result.reservedTop}, text ends at $textBottom", result.reservedTop >= textBottom)
            assertTrue(result.reservedTop + reserve <= height)
            return result
        }
        // 0.45 × 900 = 405 px of reserve fits below the short preview on one page.
        val fits = assertReservedBelowText(height * 0.45f)
        assertEquals(1, fits.pages.size)
        // Asks for 1 px more than the space left below the text on that single page, so the
        // reserve cannot fit there; the same checks must still hold.
        assertReservedBelowText(height - fits.reservedTop + 1f)
    }
}

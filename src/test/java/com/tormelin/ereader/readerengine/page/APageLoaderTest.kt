/*
 * Runs the page engine on its own: a PageView in a plain ComponentActivity, with an APageLoader
 * whose Callback keeps chapters in a ReadPageBookInfo and logs chapter switches and the book's
 * ends as strings. open() sets the starting chapter, builds the view, gets the loader from
 * setPageSize, starts loading and waits until the chapter has finished and a page exists. Tests
 * then turn pages, skip to chapters and change the text size, asserting on positions, the event
 * log and the lines of the current page. Native graphics mode and a fixed screen size give real
 * text measurement and a fixed page count.
 */
package com.tormelin.ereader.readerengine.page

import androidx.activity.ComponentActivity
import com.tormelin.ereader.model.Chapter
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.tormelin.ereader.readerengine.model.ReadPageChapterInfo
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.useStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The engine on its own: a PageView in a plain activity, the book and its events kept as the reader keeps them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class APageLoaderTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = useStubServer()
    }

    /**
     * Holds the chapters the loader adds through onChaptersAdded, and answers the loader's lookups
     * by index.
     */
    private val book = ReadPageBookInfo().apply { id = "b1"; name = "The Lighthouse Keeper's Ledger" }
    private val events = mutableListOf<String>()
    private lateinit var controller: ActivityController<ComponentActivity>
    private lateinit var loader: APageLoader

    /**
     * Only the callbacks that feed the book or the event log do anything; the rest are left empty.
     */
    private val callback = object : APageLoader.Callback {
        override fun onChapterReady() {}
        override fun onNoPreviousChapter() { events += "no previous chapter" }
        override fun onChaptersAdded(chapters: ArrayList<ReadPageChapterInfo>) = book.addChapters(chapters)
        override fun getChapterCount() = book.chapterCount
        override fun onEndOfBook() { events += "end of book" }
        override fun onChapterSwitched(chapterIndex: Int) { events += "chapter $chapterIndex" }
        override fun getChapterInfo(chapterIndex: Int) = book.getChapterByChapterIndex(chapterIndex)
        override fun onChapterPagesCounted(totalPages: Int) {}
        override fun onPageChanged(chapterIndex: Int, pageIndex: Int) {}
        override fun onChapterPageCountReady(chapterIndex: Int, chapter: Chapter?) {}
        override fun onPageRefreshRequested() {}
        override fun onLoadComplete() {}
    }

    private fun open(chapterIndex: Int) {
        book.currentChapterIndex = chapterIndex
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val pageView = PageView(controller.get())
        controller.get().setContentView(pageView)
        // setPageSize returns the loader bound to this book and callback; the !! fails the test if
        // it returns null.
        loader = pageView.setPageSize(controller.get(), book, callback)!!
        loader.startLoad()
        waitForChapter(chapterIndex)
    }

    private fun waitForChapter(index: Int) = assertTrue(runMainLooperUntil {
        // All three conditions must hold together: the expected chapter, FINISH status, and a
        // current page to read.
        loader.getCurrentChapterPos() == index && loader.status == TxtChapter.Status.FINISH && loader.currentPage() != null
    })

    /**
     * The page count of the chapter that the current page belongs to.
     */
    private fun pageCount() = loader.currentPage()!!.chapterInfo!!.pageCount

    @After
    fun close() {
        // Every test calls open(), so controller is set by the time this runs.
        controller.pause().stop().destroy()
    }

    @Test
    fun turningPastAChaptersEndsOpensItsNeighbourAndTheBooksEndsAreReported() {
        open(0)
        // On chapter 0 page 0 there is nothing to turn back to: prevPage returns false and reports
        // that there is no previous chapter.
        assertFalse(loader.prevPage())
        assertEquals(listOf("chapter 0", "no previous chapter"), events)

        val firstChapterPages = pageCount()
        // Walks to the last page of chapter 0, checking that no page of this free chapter has a
        // pay hint line.
        repeat(firstChapterPages - 1) {
            assertNull(loader.currentPage()!!.payHintLine())
            assertTrue(loader.nextPage())
        }
        // One more turn crosses into chapter 1 and lands on its page 0.
        assertTrue(loader.nextPage())
        waitForChapter(1)
        assertEquals(0, loader.getCurrentPagePos())
        assertEquals("chapter 1", events.last())
        // The locked chapter shows its one preview page with the pay hint's place below the text.
        assertEquals(1, pageCount())
        assertTrue(loader.currentPage()!!.payHintLine()!!.rect.height() > 0)

        // Turning back from chapter 1's first page reopens chapter 0 at its last page, not its
        // first.
        assertTrue(loader.prevPage())
        waitForChapter(0)
        assertEquals(firstChapterPages - 1, loader.getCurrentPagePos())

        // 99 is past chapter 2's page count, and the loader lands on its last page.
        loader.skipToChapterPage(2, 99)
        waitForChapter(2)
        assertEquals(pageCount() - 1, loader.getCurrentPagePos())
        // On the last page of the last chapter, nextPage returns false and reports the end of the
        // book.
        assertFalse(loader.nextPage())
        assertEquals(listOf("chapter 0", "no previous chapter", "chapter 1", "chapter 0", "chapter 2", "end of book"), events)
        assertEquals(2, loader.getCurrentChapterPos())
    }

    @Test
    fun aLargerTextSizeLaysTheChapterIntoMorePagesAndKeepsTheReadersPlace() {
        open(0)
        val pages = pageCount()
        loader.nextPage()
        loader.nextPage()
        // The offset into the chapter text of the first body line on page index 2, which is the
        // reader's place before the resize.
        val firstOffset = loader.currentPage()!!.lines.first { !it.isTitle }.offset

        ReadBookControl.getInstance().textSize = ReadBookControl.MAX_TEXT_SIZE
        // Lays the chapter out again with the maximum text size.
        loader.onSettingChanged()
        assertTrue("$pages pages before, ${pageCount()} after", pageCount() > pages)
        val shown = loader.currentPage()!!.lines.filter { !it.isTitle }
        // The place is kept if the first body line now shown starts at or before the old offset
        // and some shown line reaches past it.
        assertTrue(shown.first().offset <= firstOffset && shown.any { it.offset + it.text.length > firstOffset })
    }
}

/*
 * Tests four reader screens under Robolectric: the chapter list, the book detail, comment writing
 * and the end-of-book recommendations. Each test calls the screen's own static start function from
 * a bare caller activity and takes the intent that call recorded. It then builds the screen with
 * that intent, so the screen reads the extras its start function wrote. Data comes from
 * StubServer, set up once for the class by useStubServer. Tests wait for asynchronous loads with
 * runMainLooperUntil, then check views, toasts, the comments StubServer received and the next
 * activity started.
 */
package com.tormelin.ereader.ui.activity

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.repository.BookRepository
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.useStubServer
import com.tormelin.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The screens the reader opens, each started with the intent its own start function builds. */
@RunWith(RobolectricTestRunner::class)
class ReaderScreensTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = useStubServer()
    }

    /**
     * JUnit makes a new instance for each test, so each test gets its own caller; it serves only
     * to record the intents the start functions fire.
     */
    private val caller: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * nextStartedActivity removes the intent it returns, so call this once for each start.
     */
    private fun startedIntent(): Intent = shadowOf(caller).nextStartedActivity

    /**
     * getChildAt returns only children that are laid out, so first wait for a child at that
     * position. Then click with the adapter's own id, as a real tap would.
     */
    private fun ListView.tap(position: Int) {
        assertTrue(runMainLooperUntil { childCount > position })
        performItemClick(getChildAt(position), position, adapter.getItemId(position))
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The -1 default makes a missing chapterIndex extra fail instead of matching chapter 0. The
     * screen must also be finishing, not left under the reader.
     */
    private fun assertOpensReader(from: Activity, bookId: String, chapterIndex: Int) {
        val reader = shadowOf(from).nextStartedActivity
        assertEquals(ReadBookActivity::class.java.name, reader.component?.className)
        assertEquals(bookId to chapterIndex, reader.getStringExtra("bookId") to reader.getIntExtra("chapterIndex", -1))
        assertTrue(from.isFinishing)
    }

    @Test
    fun theCatalogListsTheServersChaptersWithTheCurrentCheckedAndATapOpensThatChapter() {
        // The chapter passed as current is expected to come back checked at position 1 once the
        // server's three chapters load.
        ChapterListActivity.startChapterList(caller, "b1", "The Lighthouse Keeper's Ledger", "Mara Ellison", "", "b1c2", false, false)
        val catalog = Robolectric.buildActivity(ChapterListActivity::class.java, startedIntent()).setup().get()
        val list = catalog.findViewById<ListView>(R.id.chapterListView)

        // The adapter may still be null or empty until the server replies, hence the safe call
        // inside the wait.
        assertTrue(runMainLooperUntil { list.adapter?.count == 3 })
        assertEquals(listOf("Chapter 1", "Chapter 2", "Chapter 3"), (0 until 3).map { list.adapter.getItem(it) })
        assertEquals(1, list.checkedItemPosition)
        // The tapped position becomes the reader's chapterIndex unchanged: position 2 opens
        // chapter 2.
        list.tap(2)
        assertOpensReader(catalog, "b1", 2)
    }

    @Test
    fun theDetailPageShowsTheServersNameAuthorAndIntroduction() {
        BookDetailActivity.start(caller, "b2")
        val detail = Robolectric.buildActivity(BookDetailActivity::class.java, startedIntent()).setup().get()

        // The fields fill only after the server reply, so wait for the name before comparing every
        // field.
        assertTrue(runMainLooperUntil { detail.text(R.id.bookNameView).isNotEmpty() })
        assertEquals("Salt and Cinnamon", detail.text(R.id.bookNameView))
        assertEquals("Tomas Reyes", detail.text(R.id.authorView))
        assertEquals("3 chapters", detail.text(R.id.chapterCountView))
        assertEquals("A young baker inherits a shop, a debt and a very old sourdough starter.", detail.text(R.id.introductionView))
    }

    @Test
    fun aCommentIsSentToTheServerAndClosesTheScreenWhileABlankOneIsNotSent() {
        WriteBookCommentActivity.start(caller, "b3")
        val screen = Robolectric.buildActivity(WriteBookCommentActivity::class.java, startedIntent()).setup().get()
        val input = screen.findViewById<EditText>(R.id.commentInputView)
        val send = screen.findViewById<TextView>(R.id.sendBtn)
        // StubServer.comments is shared by every test in the class, so only the comments after
        // this count are checked.
        val sentBefore = StubServer.comments.size

        // A comment of only spaces counts as blank: it must show a toast, send nothing and keep
        // the screen open.
        input.setText("   ")
        send.performClick()
        // The condition never holds, so the looper runs until the limit. Any send that was wrongly
        // started has time to reach the server before the count is checked.
        runMainLooperUntil(500) { false }
        assertEquals("Please write something first", ShadowToast.getTextOfLatestToast())
        assertEquals(sentBefore, StubServer.comments.size)
        assertFalse(screen.isFinishing)

        // The surrounding spaces are expected to be trimmed from the content the server receives.
        input.setText("  The garden chapter made my day.  ")
        send.performClick()
        assertTrue(runMainLooperUntil { screen.isFinishing })
        // single() fails if no comment was sent or if more than one was.
        val sent = StubServer.comments.drop(sentBefore).single()
        assertEquals("b3" to "The garden chapter made my day.", sent["bookId"].asString to sent["content"].asString)
        assertEquals("Your comment has been sent", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theEndOfBookPageShowsTheChannelsBooksAndATapOpensTheReaderOnThatBook() {
        // The end page takes its data as an argument, so it is fetched here through
        // BookRepository. The cast fails the test on any result other than Success.
        val page = (runBlocking { BookRepository.getEndChapterRecommend("b1") } as RequestResult.Success).value!!
        EndBookRecommendActivity.openEndBookRecommend(caller, "b1", page)
        val screen = Robolectric.buildActivity(EndBookRecommendActivity::class.java, startedIntent()).setup().get()
        val list = screen.findViewById<ListView>(R.id.bookListView)

        // No wait is needed, since the page data travels in the intent and is not loaded.
        assertEquals("Readers also enjoyed", screen.text(R.id.channelTitleView))
        assertEquals(
            listOf("Salt and Cinnamon · Tomas Reyes", "Orbit of Small Things · June Okafor", "Letters from the Lower Valley · Mara Lind"),
            (0 until list.adapter.count).map { list.adapter.getItem(it) },
        )
        // Row 1 is the second book listed, and it must open the reader at chapter 0 of b3.
        list.tap(1)
        assertOpensReader(screen, "b3", 0)
    }
}

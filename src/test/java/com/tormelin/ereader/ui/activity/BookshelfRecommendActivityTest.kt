/*
 * Starts BookshelfRecommendActivity the way the bookshelf tab does: it fetches the top
 * recommendation list from BookRepository, calls start() from a plain caller activity, and
 * launches the intent that call started. Each controller it builds is collected and closed with
 * closeAll after every test. Tests cover finishing on an empty or missing list, showing the covers
 * and the first chapter, adding a book to the shelf, and the read and go-to-bookshelf buttons.
 */
package com.tormelin.ereader.ui.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.tormelin.app.ereader.R
import com.tormelin.ereader.closeAll
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.model.BookshelfTopRecommendBook
import com.tormelin.ereader.repository.BookRepository
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.useStubServer
import com.tormelin.ereader.util.IntentDataHelper
import com.tormelin.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The recommendation screen, started as the bookshelf tab starts it, with the server's list. */
@RunWith(RobolectricTestRunner::class)
class BookshelfRecommendActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = useStubServer()
    }

    /**
     * A plain activity, so shadowOf(caller) can hand back the intent that start() fires.
     */
    private val caller: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val controllers = mutableListOf<ActivityController<*>>()

    @After
    fun close() = closeAll(controllers)

    private fun launch(intent: Intent): BookshelfRecommendActivity =
        Robolectric.buildActivity(BookshelfRecommendActivity::class.java, intent).also { controllers += it }.setup().get()

    /** The screen on the server's top recommendation, once its first book's chapter text is in. */
    private fun open(): BookshelfRecommendActivity {
        // The cast fails the test unless the request succeeded, and the !! calls fail it unless a
        // book list is present.
        val list = (runBlocking { BookRepository.getBookshelfTopRecommend() } as RequestResult.Success).value!!.bookList!!
        BookshelfRecommendActivity.start(caller, list)
        return launch(shadowOf(caller).nextStartedActivity).also { screen ->
            assertTrue(runMainLooperUntil { screen.text(R.id.chapterContentView).isNotEmpty() })
        }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun anEmptyOrMissingListFinishesTheScreen() {
        val key = "bookshelfTopRecommendBookListKey"
        // The list is packed under the same extra key and list name that the screen reads; here it
        // is empty.
        val empty = IntentDataHelper.buildBookList(arrayListOf<BookshelfTopRecommendBook>(), "bookshelfTopRecommendBookList")
        assertTrue(launch(Intent(caller, BookshelfRecommendActivity::class.java).putExtra(key, empty)).isFinishing)
        // With no extra at all, the screen also finishes.
        assertTrue(launch(Intent(caller, BookshelfRecommendActivity::class.java)).isFinishing)
    }

    @Test
    fun theScreenShowsTheCoversAndTheFirstChapterAndAddingToTheShelfHidesTheButtons() {
        val screen = open()
        // ViewPager2's first child is its inner RecyclerView, whose children are the bound pages.
        val pages = screen.findViewById<ViewPager2>(R.id.bookViewPager).getChildAt(0) as RecyclerView
        assertTrue(pages.childCount >= 2)
        assertTrue((0 until pages.childCount).all { pages.getChildAt(it).findViewById<ImageView>(R.id.bookCoverView).drawable != null })
        assertEquals("Orbit of Small Things", screen.text(R.id.bookNameView))
        assertEquals("Chapter 1", screen.text(R.id.chapterNameView))
        assertTrue(screen.text(R.id.chapterContentView).startsWith("The station's garden was twelve metres long"))

        screen.findViewById<View>(R.id.floatBtn).performClick()
        // The float button hides once the add request completes; the server's shelf then holds b3.
        assertTrue(runMainLooperUntil { screen.findViewById<View>(R.id.floatBtn).visibility == View.GONE })
        assertEquals(View.GONE, screen.findViewById<View>(R.id.addToBookshelfBtn).visibility)
        assertTrue("b3" in StubServer.bookshelf)
    }

    @Test
    fun readOpensTheReaderOnTheBookAndGoToBookshelfReturnsToTheMainScreen() {
        val screen = open()
        screen.findViewById<View>(R.id.startReadBtn).performClick()
        val reader = shadowOf(screen).nextStartedActivity
        assertEquals(ReadBookActivity::class.java.name, reader.component?.className)
        assertEquals("b3", reader.getStringExtra("bookId"))

        screen.findViewById<View>(R.id.gotoBookshelfBtn).performClick()
        val main = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // Masking with CLEAR_TOP checks only that flag, whatever other flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}

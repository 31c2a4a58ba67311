/*
 * Drives MainActivity through Robolectric the way an outside screen's call to navigateToBookshelf
 * starts it, then checks what the bookshelf page lists and what its rows open. Each test builds a
 * plain Activity as the caller, takes the intent navigateToBookshelf started from it, and builds
 * MainActivity from that intent. Screens opened from the page are only read back from the shadow's
 * queue of started intents, except the reader in the second test, which is built so that reading
 * in it changes what the shelf shows afterwards. The stub server holds the shelf both tests read
 * and change.
 */
package com.tormelin.ereader.ui.activity

import android.app.Activity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.closeAll
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.useStubServer
import com.tormelin.ereader.util.IntentDataHelper
import com.tormelin.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The launcher's Bookshelf tab, opened the way the recommendation screen's "go to bookshelf" opens it. */
@RunWith(RobolectricTestRunner::class)
class BookshelfTabTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = useStubServer()
    }

    /**
     * Depth-first search, children in index order, for the first TextView whose text equals the
     * string exactly; null when nothing matches, so callers poll it inside runMainLooperUntil
     * until the page has loaded.
     */
    private fun View.find(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /**
     * Clicks the nearest view, from this one up through its parents, that has a click listener,
     * since a row's text is often not clickable itself; first throws if no view up to the last
     * View parent has one.
     */
    private fun View.tap() = generateSequence(this) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()

    /** The latest screen of that class the activity started (the start's deep link may come first). */
    private fun Activity.started(screen: Class<*>) =
        generateSequence { shadowOf(this).nextStartedActivity }.first { it.component?.className == screen.name }

    /**
     * Shelves b3 at chapter b3c2 and waits until the stub server records it, so the shelf the tab
     * loads already holds the book.
     */
    @Test
    fun theTabListsTheShelfWithABookAddedInTheReaderAndItsRecommendationOpensTheScreen() {
        AppBizDataManager.addToBookshelf("b3", "b3c2")
        assertTrue(runMainLooperUntil { "b3" in StubServer.bookshelf })
        // A plain Activity serves only as the caller: navigateToBookshelf starts an intent from
        // it, and its shadow hands that intent to the MainActivity built next.
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        MainActivity.navigateToBookshelf(caller)
        val controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(caller).nextStartedActivity).setup()
        val main = controller.get()
        val page = main.findViewById<View>(R.id.mainContentView)

        // The row shows the chapter the book was left at, b3c2 as "Chapter 2", so waiting for that
        // text also waits for the shelf to load.
        assertTrue(runMainLooperUntil { page.find("Chapter 2") != null })
        // Each tab view carries its tab type as its tag, so findViewWithTag finds the bookshelf
        // tab whatever its position.
        val tab = main.findViewById<LinearLayout>(R.id.mainBottomTabBar).findViewWithTag<View>(MainActivity.TAB_TYPE_BOOKSHELF)
        assertTrue(tab.isSelected)
        assertTrue(page.find("Salt and Cinnamon") != null)
        // Chapter b3c2 is expected to reach the reader as chapterIndex 1, one less than its
        // number; started() drops any earlier intents, such as the deep link, until the reader's.
        page.find("Chapter 2")!!.tap()
        val reader = main.started(ReadBookActivity::class.java)
        assertEquals("b3" to 1, reader.getStringExtra("bookId") to reader.getIntExtra("chapterIndex", -1))

        // The recommendation list travels as a string extra under
        // bookshelfTopRecommendBookListKey, parsed back with IntentDataHelper; b3 comes first,
        // then b1.
        page.find("Recommended for you")!!.tap()
        val screen = main.started(BookshelfRecommendActivity::class.java)
        val list = IntentDataHelper.parseBookList(screen.getStringExtra("bookshelfTopRecommendBookListKey")!!)!!
        assertEquals(listOf("b3", "b1"), list.map { it.bookId })
        closeAll(listOf(controller))
    }

    /**
     * No shelf setup here: b4 is already on the stub server's shelf at b4c1, which the check after
     * reading confirms is kept.
     */
    @Test
    fun aBookLeftAtALaterFreeChapterShowsThereOnTheShelfAndOpensThere() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        MainActivity.navigateToBookshelf(caller)
        val controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(caller).nextStartedActivity).setup()
        val main = controller.get()
        val page = main.findViewById<View>(R.id.mainContentView)
        val book = "Letters from the Lower Valley"
        // Text of the second child of the row holding the book's title; null while the title is
        // not drawn yet or its parent is not a ViewGroup.
        val chapterShown = { (page.find(book)?.parent as? ViewGroup)?.let { (it.getChildAt(1) as TextView).text.toString() } }
        assertTrue(runMainLooperUntil { chapterShown() == "Chapter 1" })

        page.find(book)!!.tap()
        val readerController = Robolectric.buildActivity(ReadBookActivity::class.java, main.started(ReadBookActivity::class.java)).setup()
        val reader = readerController.get()
        assertTrue(runMainLooperUntil { ReadBookActivity.getChapterId(reader) == "b4c1" })
        // The book is on the server's shelf: the menu offers no Add.
        assertFalse(ReadBookActivity.getBottomPopView(reader).addToBookshelfBtnVisible)
        val root = reader.window.decorView
        // A condition that never holds makes this only run queued main-looper work for 1200 ms
        // before the page turn.
        runMainLooperUntil(1200) { false }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down then up at 90% of the width and 10% of the height is a tap on the right side,
            // which is expected to turn to chapter b4c2.
            reader.dispatchTouchEvent(MotionEvent.obtain(0, 50, action, root.width * 0.9f, root.height * 0.1f, 0))
        }
        // Waits both for the turn and for the stub server to record seconds read for b4, which the
        // offer shown on back depends on.
        assertTrue(runMainLooperUntil { ReadBookActivity.getChapterId(reader) == "b4c2" && "b4" in StubServer.secondsRead })
        runMainLooperUntil(300) { false }
        // Back asks nothing (the prompt is for books off the shelf): with the seconds read reported, the
        // server's offer to read on shows.
        reader.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        reader.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(runMainLooperUntil { reader.supportFragmentManager.findFragmentByTag("returnReadRecommendFragment") != null })
        // Leave in the recommendation fragment finishes the reader.
        reader.supportFragmentManager.findFragmentByTag("returnReadRecommendFragment")!!.requireView().find("Leave")!!.performClick()
        assertTrue(reader.isFinishing)
        closeAll(listOf(readerController))

        // The row now shows Chapter 2 while the server's shelf entry for b4 stays b4c1, so the
        // chapter shown does not come from that entry alone; tapping opens chapterIndex 1.
        assertTrue(runMainLooperUntil { chapterShown() == "Chapter 2" })
        assertEquals("b4c1", StubServer.bookshelf["b4"])
        page.find(book)!!.tap()
        val again = main.started(ReadBookActivity::class.java)
        assertEquals("b4" to 1, again.getStringExtra("bookId") to again.getIntExtra("chapterIndex", -1))
        closeAll(listOf(controller))
    }
}

/*
 * Tests the bookstore's child pages (channel, category and rank) by adding each into the content
 * of a plain AppCompatActivity. show commits the fragment at once and waits until its RecyclerView
 * has laid out a row. Helpers read text from rows by adapter position and from the current page of
 * a ViewPager2 carousel. Each click is checked through the next intent the activity started. Data
 * comes from StubServer, set up once for the class.
 */
package com.tormelin.ereader.ui.fragment

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.tormelin.app.ereader.R
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.ui.activity.ReadBookActivity
import com.tormelin.ereader.useStubServer
import com.tormelin.ereader.web.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The bookstore tab's pages, each hosted in a plain activity over the stand-in server's data. */
@RunWith(RobolectricTestRunner::class)
class BookstorePagesTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = useStubServer()
    }

    /**
     * One activity serves the whole test, so the category and rank pages in one test are added to
     * the same activity.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    private fun show(fragment: Fragment): RecyclerView {
        // commitNow runs the transaction at once, so the fragment's view exists on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Rows appear only after the server reply, so wait for the first one.
        assertTrue(runMainLooperUntil { list.childCount > 0 })
        return list
    }

    /** The view of the page a carousel shows now. */
    private fun ViewPager2.currentPage(id: Int): View {
        // Child 0 of a ViewPager2 is the RecyclerView that holds its pages. The holder at
        // currentItem stays null until that page is laid out.
        val pages = getChildAt(0) as RecyclerView
        assertTrue(runMainLooperUntil { pages.findViewHolderForAdapterPosition(currentItem) != null })
        return pages.findViewHolderForAdapterPosition(currentItem)!!.itemView.findViewById(id)
    }

    private fun assertOpensReader(bookId: String) {
        val reader = shadowOf(activity).nextStartedActivity
        assertEquals(ReadBookActivity::class.java.name, reader.component?.className)
        assertEquals(bookId to 0, reader.getStringExtra("bookId") to reader.getIntExtra("chapterIndex", -1))
    }

    /**
     * The !! fails the test if the row at that position is not laid out.
     */
    private fun RecyclerView.rowText(position: Int, id: Int) =
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()

    @Test
    fun theChannelShowsItsCardsAndColourAndItsBooksAndBannerOpenTheReaderAndTheLink() {
        // Records every status bar colour call in order; only the last one is checked.
        val colours = mutableListOf<Pair<Boolean, Int>>()
        val fragment = BookstoreChannelFragment.newInstance("c1", 0, null)
        // The listener is set before show, so the call made while the page loads is caught.
        fragment.statusBarColorListener = object : BookstoreFragment.OnCustomStatusBarColorListener {
            override fun onStatusBarColorChanged(enable: Boolean, colorInt: Int) { colours += enable to colorInt }
        }
        val list = show(fragment)

        assertEquals(3, list.adapter!!.itemCount)
        // The hex literal is a Long because it exceeds Int.MAX_VALUE, and toInt keeps the same 32
        // bits as an ARGB Int.
        assertEquals(true to 0xFF6A1B9A.toInt(), colours.last())
        assertEquals("The Lighthouse Keeper's Ledger", list.rowText(1, R.id.h5BookNameView))
        // The card's own jump to its first book is skipped once; a swipe after it shows its book.
        val h5 = list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<ViewPager2>(R.id.h5ViewPager)
        // Passing false moves the carousel at once, without a scroll animation to wait for.
        h5.setCurrentItem(h5.currentItem + 1, false)
        assertEquals("Salt and Cinnamon", list.rowText(1, R.id.h5BookNameView))
        h5.currentPage(R.id.pageView).performClick()
        assertOpensReader("b2")

        // Row 0 holds the banner carousel, and clicking its current banner must open a web page
        // ending in page/welcome.html.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<ViewPager2>(R.id.s5ViewPager)
            .currentPage(R.id.bannerView).performClick()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component?.className)
        assertTrue(web.getStringExtra("url")!!.endsWith("page/welcome.html"))
    }

    @Test
    fun theH7CardShowsTheOpeningOfItsFocusedBooksFirstChapter() {
        val list = show(BookstoreChannelFragment.newInstance("c4", 0, null))
        // The chapter text arrives after the row is shown, so wait for it before comparing.
        assertTrue(runMainLooperUntil { list.rowText(0, R.id.h7ChapterView).isNotEmpty() })
        assertEquals("Orbit of Small Things", list.rowText(0, R.id.h7BookNameView))
        assertTrue(list.rowText(0, R.id.h7ChapterView).startsWith("The station's garden"))
    }

    @Test
    fun theCategoryAndRankPagesListTheirBooksAndABookOpensTheReader() {
        // Tags are listed in the server's order, one per row.
        val categories = show(BookstoreCategoryFragment.newInstance("c2"))
        assertEquals(
            listOf("Mystery", "Romance", "Science fiction"),
            (0 until categories.adapter!!.itemCount).map { categories.rowText(it, R.id.tagView) },
        )
        // Clicking the row itself, not an inner view, must open the reader on b2.
        categories.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertOpensReader("b2")

        val rank = show(BookstoreRankFragment.newInstance("c3"))
        // Row 1 carries "No. 2", so the rank numbering starts at 1 while positions start at 0.
        assertEquals("No. 2" to "The Lighthouse Keeper's Ledger", rank.rowText(1, R.id.tagView) to rank.rowText(1, R.id.bookNameView))
        rank.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertOpensReader("b3")
    }
}

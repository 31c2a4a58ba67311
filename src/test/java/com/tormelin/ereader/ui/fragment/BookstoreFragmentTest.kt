/*
 * Tests BookstoreFragment as MainActivity hosts it under the "bookstore" tag. It covers the
 * server's tabs and toolbar colours, when the tab list is asked for again, the welfare entry, the
 * recent-read card and the realtime refresh event. Every launcher records its ActivityController
 * in controllers, and @After closes them, clears UserManager.user and calls useStubServer again.
 * That way a user or data file set by one test does not reach the next. How often the fragment
 * calls an endpoint is read from the growth of StubServer.requestedPaths.
 */
package com.tormelin.ereader.ui.fragment

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.app.ereader.R
import com.tormelin.ereader.closeAll
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.business.user.BonusLinkConfig
import com.tormelin.ereader.core.business.user.User
import com.tormelin.ereader.core.business.user.UserManager
import com.tormelin.ereader.model.LocalRecentReadInfo
import com.tormelin.ereader.model.ReadIntentionData
import com.tormelin.ereader.repository.biz.ReadBookDataManager
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.ui.activity.MainActivity
import com.tormelin.ereader.ui.activity.ReadBookActivity
import com.tormelin.ereader.useStubServer
import com.tormelin.ereader.web.WebViewActivity
import com.tormelin.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BookstoreFragmentTest {

    /**
     * Used for colour lookups and to read the intents the bookstore page starts.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every activity a test builds goes in here so that close() can shut it down.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = useStubServer()
    }

    @After
    fun close() {
        closeAll(controllers)
        UserManager.user = null
        // Restores the default data, because a test may load another file.
        useStubServer()
    }

    /** The launcher, once its Bookstore tab shows the bookstore page. */
    private fun launcher(): BookstoreFragment {
        // The controller is added before setup, so close() still reaches it if setup throws.
        val main = Robolectric.buildActivity(MainActivity::class.java).also { controllers += it }.setup().get()
        // The fragment may be attached before its view exists, so wait for both.
        assertTrue(runMainLooperUntil { main.supportFragmentManager.findFragmentByTag("bookstore")?.view != null })
        return main.supportFragmentManager.findFragmentByTag("bookstore") as BookstoreFragment
    }

    private fun BookstoreFragment.view(id: Int): View = requireView().findViewById(id)

    private fun BookstoreFragment.titles(): LinearLayout = requireView().findViewById(R.id.title_container)

    /**
     * requestedPaths keeps growing across tests, so callers compare a count taken before with one
     * taken after.
     */
    private fun tabsRequested() = StubServer.requestedPaths.count { it == "c3/v1/bookStore/getChannelList" }

    @Test
    fun theTabsComeFromTheServerAndATapOnATitleShowsItsPage() {
        val bookstore = launcher()
        val pager = bookstore.view(R.id.viewPager) as ViewPager
        assertTrue(runMainLooperUntil { pager.adapter?.count == 4 })
        val titles = bookstore.titles()
        assertEquals(listOf("Featured", "New", "Categories", "Ranking"), (0 until titles.childCount).map { (titles.getChildAt(it) as TextView).text })
        // The page on show is the single resumed child fragment. single() also fails if several
        // pages are resumed at once.
        val shown = { bookstore.childFragmentManager.fragments.single { it.isResumed } }
        assertTrue(runMainLooperUntil { shown() is BookstoreChannelFragment })
        // The first channel's own colour gives the toolbar its special style: light titles, the first one selected.
        // Each change of style builds the row of titles anew.
        assertTrue(runMainLooperUntil { (bookstore.titles().getChildAt(0) as TextView).currentTextColor == app.getColor(R.color.bookstore_tab_light_selected) })

        // Titles map to pages by index: title 3 shows the rank page, and title 2 shows the
        // category page and moves the pager to 2.
        bookstore.titles().getChildAt(3).performClick()
        assertTrue(runMainLooperUntil { shown() is BookstoreRankFragment })
        bookstore.titles().getChildAt(2).performClick()
        assertTrue(runMainLooperUntil { shown() is BookstoreCategoryFragment })
        assertEquals(2, pager.currentItem)
        // A page without a colour: dark titles on the plain toolbar.
        assertEquals(app.getColor(R.color.bookstore_tab_dark_selected), (bookstore.titles().getChildAt(2) as TextView).currentTextColor)
    }

    @Test
    fun theTabsAreAskedForAgainOnFirstShowOnlyWhenTheUsersDefaultPageIs2() {
        // With no user, a launch must ask for the tabs exactly once. The 2 s run with a condition
        // that never holds leaves time for a late second request to show up.
        var before = tabsRequested()
        launcher()
        runMainLooperUntil(2000) { false }
        assertEquals(1, tabsRequested() - before)

        // With defaultPage 2 the same launch must ask twice.
        UserManager.user = User(defaultPage = 2)
        before = tabsRequested()
        launcher()
        assertTrue(runMainLooperUntil { tabsRequested() - before == 2 })
    }

    @Test
    fun theWelfareEntryShowsItsDotAndTitleAndOpensItsLink() {
        // The link is built from the server base URL, and the opened web page must receive it
        // unchanged as its "url" extra.
        val link = "${CDConfigs.getServerBaseUrl()}page/welfare.html"
        UserManager.user = User(bookstoreWelfareShow = true, bookstoreWelfareRedPoint = true, bookstoreWelfareTitle = "Daily bonus", bonusLinkConfig = BonusLinkConfig(link))
        val bookstore = launcher()
        assertEquals(View.VISIBLE, bookstore.view(R.id.bonusContainer).visibility)
        assertEquals(View.VISIBLE, bookstore.view(R.id.bonusTipView).visibility)
        assertEquals("Daily bonus", (bookstore.view(R.id.bonusHintView) as TextView).text)

        bookstore.view(R.id.bonusView).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, opened.component?.className)
        assertEquals(link, opened.getStringExtra("url"))
        // After the entry is opened, its title hint is hidden.
        assertEquals(View.GONE, bookstore.view(R.id.bonusHintView).visibility)
    }

    @Test
    fun afterAReadTheCardOffersToGoOnAtThatPageAndHidesAfterItsTime() {
        val bookstore = launcher()
        // The launcher's controller is the only one recorded so far.
        val main = controllers.single()
        // The launcher is paused and stopped as if the reader had covered it, and it resumes once
        // the reader is gone.
        main.pause().stop()
        val reader = Robolectric.buildActivity(ReadBookActivity::class.java,
            ReadBookActivity.createStartIntent(app, ReadIntentionData("b1", "", 0, 2))).also { controllers += it }.setup()
        // Wait until the reader has its book, a chapter name and page 2, so the read it records
        // carries that page.
        assertTrue(runMainLooperUntil {
            reader.get().bookBasicInfo != null && ReadBookActivity.getChapterName(reader.get()).isNotBlank() &&
                ReadBookActivity.getReadBookInfo(reader.get()).currentChapterPageIndex == 2
        })
        reader.pause().stop().destroy()
        main.start().resume()

        val card = bookstore.view(R.id.recentReadGroupView)
        assertTrue(runMainLooperUntil { card.visibility == View.VISIBLE })
        assertEquals("The Lighthouse Keeper's Ledger", (bookstore.view(R.id.recentReadBookNameView) as TextView).text)
        assertEquals("Chapter 1", (bookstore.view(R.id.recentReadBookChapterView) as TextView).text)
        // Drops the reader's start intent, so the next intent read is the one the card fires.
        shadowOf(app).clearNextStartedActivities()
        card.performClick()
        val opened = shadowOf(app).nextStartedActivity
        // The card must reopen b1 at the chapter and page passed to the reader above: chapter 0,
        // page 2.
        assertEquals(listOf("b1", 0, 2), listOf(opened.getStringExtra("bookId"), opened.getIntExtra("chapterIndex", -1), opened.getIntExtra("chapterPageIndex", -1)))
        assertEquals(View.GONE, card.visibility)

        // The server's bookstorewintime (20 s) later the card hides by itself.
        ReadBookDataManager.addRecentRead(LocalRecentReadInfo("b2", "Salt and Cinnamon", "", 0, "Chapter 1", 0))
        assertTrue(runMainLooperUntil { card.visibility == View.VISIBLE })
        // idleFor advances the looper's clock. After 19 s the card still shows, and after one more
        // second (20 in all) it is hidden.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(19))
        assertEquals(View.VISIBLE, card.visibility)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(View.GONE, card.visibility)
    }

    @Test
    fun aRealtimeRefreshBeforeTheTabsHaveLoadedAsksForTheBookLists() {
        // This data has no bookstore tabs: the page never gets any.
        useStubServer(File("src/test/resources/stub-data-main.json"))
        val bookstore = launcher()
        // Only getBookLists requests count as refreshes here.
        val refreshes = { StubServer.requestedPaths.count { it == "c3/v1/bookStore/getBookLists" } }
        // Posts one event on the "bookstoreRealtimeRefresh" channel, runs the looper 2 s and
        // returns how many book-list requests followed.
        fun refreshesOfAPost(): Int {
            val before = refreshes()
            LiveEventBus.get<Any>("bookstoreRealtimeRefresh").post(Unit)
            runMainLooperUntil(2000) { false }
            return refreshes() - before
        }
        val once = refreshesOfAPost()
        // Only some request is required; the exact count is what the second post is compared
        // against.
        assertTrue(once > 0)

        // A page whose view is made again asks no more often.
        bookstore.parentFragmentManager.beginTransaction().detach(bookstore).commitNow()
        bookstore.parentFragmentManager.beginTransaction().attach(bookstore).commitNow()
        assertEquals(once, refreshesOfAPost())
    }
}

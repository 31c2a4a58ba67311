/*
 * Tests SearchActivity as startSearch opens it with the "BookStore" argument. openSearch builds a
 * caller, takes the intent startSearch recorded and builds the search screen with it. The search
 * helper types a keyword and clicks the search button. The tests then wait on the result list or
 * the message view, over data from StubServer.
 */
package com.tormelin.ereader.ui.activity

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.useStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The bookstore's search, started as the search bar starts it. */
@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = useStubServer()
    }

    /**
     * Builds a fresh caller and screen on each call, so no test shares a search screen.
     */
    private fun openSearch(): Activity {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        SearchActivity.startSearch(caller, "BookStore")
        return Robolectric.buildActivity(SearchActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
    }

    private fun Activity.search(text: String) {
        findViewById<EditText>(R.id.searchInputView).setText(text)
        findViewById<View>(R.id.searchBtn).performClick()
    }

    @Test
    fun aTitleFindsTheServersBookWhatEverItsCaseAndATapOpensItInTheReader() {
        val search = openSearch()
        val list = search.findViewById<ListView>(R.id.searchResultListView)
        search.search("salt")

        // The lower-case "salt" must find the one title spelled "Salt and Cinnamon", so matching
        // ignores case.
        assertTrue(runMainLooperUntil { list.adapter?.count == 1 })
        assertEquals("Salt and Cinnamon", list.adapter.getItem(0))
        // No row view is passed; position 0 alone is expected to lead to b2 at chapter 0.
        list.performItemClick(null, 0, 0)
        val reader = shadowOf(search).nextStartedActivity
        assertEquals("b2" to 0, reader.getStringExtra("bookId") to reader.getIntExtra("chapterIndex", -1))
    }

    @Test
    fun anEmptyFieldOrAnUnknownTitleFindsNothingAndSaysSo() {
        val search = openSearch()
        val message = search.findViewById<TextView>(R.id.searchMessageView)
        // No wait here: a blank keyword must set the message during the click itself.
        search.search("  ")
        assertEquals(search.getString(R.string.search_empty_keyword), message.text.toString())

        search.search("no such book")
        // An unknown title needs a server reply, so wait for the message, then check that the list
        // stayed empty.
        assertTrue(runMainLooperUntil { message.text.toString() == search.getString(R.string.search_no_result) })
        assertEquals(0, search.findViewById<ListView>(R.id.searchResultListView).adapter.count)
    }
}

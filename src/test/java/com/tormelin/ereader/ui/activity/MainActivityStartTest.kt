/*
 * Starts MainActivity under Robolectric against a stub server loaded from stub-data-main.json and
 * checks the bottom tab bar, what a start opens on its own, the Me page's account text and its
 * language choice. Views are found by id or by the tab type each tab carries as its tag, and
 * texts() flattens a page's TextViews into a list for membership checks. Work the screen posts
 * outlives setup, so tests poll with runMainLooperUntil and end their controllers before
 * returning. The language test also clears the built-in locale's strings in a finally block, so
 * strings it loads do not stay set for later tests.
 */
package com.tormelin.ereader.ui.activity

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.tormelin.app.ereader.R
import com.tormelin.component.languageresource.CDLanguageResourceManager
import com.tormelin.ereader.ReaderApplication
import com.tormelin.ereader.closeAll
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.business.langresource.CDLanguageBizManager
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.useStubServer
import com.tormelin.ereader.web.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityStartTest {

    /**
     * One stub server for the class, loaded from stub-data-main.json instead of the default data.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = useStubServer(File("src/test/resources/stub-data-main.json"))
    }

    @Test
    fun startShowsTheServersBottomTabsWithTheFirstSelected() {
        assertTrue(RuntimeEnvironment.getApplication() is ReaderApplication)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val tabBar = controller.get().findViewById<LinearLayout>(R.id.mainBottomTabBar)

        // Tabs are added once the server's tab config arrives, so the bar starts empty.
        assertTrue(runMainLooperUntil { tabBar.childCount > 0 })
        val titles = (0 until tabBar.childCount).map { (tabBar.getChildAt(it) as TextView).text.toString() }
        // A title may end in " ●" when the tab carries a tip mark, which is stripped before
        // comparing.
        assertEquals(listOf("Bookstore", "Me"), titles.map { it.removeSuffix(" ●") })
        assertEquals(listOf(true, false), (0 until tabBar.childCount).map { tabBar.getChildAt(it).isSelected })
        // Ends the screen's pending work (the popup ad comes seconds later), which would reach the next test.
        controller.pause().stop().destroy()
    }

    @Test
    fun startOpensTheDeepLinkShowsThePopupAdAndTheMeTabShowsMyInfo() {
        // firstInstallRun is set false before the screen starts; on this start it is expected to
        // open the deep link and show the popup ad.
        CDConfigs.firstInstallRun = false
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = shadowOf(activity.application)

        // The deep link opens WebViewActivity at page/welcome.html on the server base URL.
        assertTrue(runMainLooperUntil { app.peekNextStartedActivity() != null })
        val opened = app.nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, opened.component?.className)
        assertEquals("${CDConfigs.getServerBaseUrl()}page/welcome.html", opened.getStringExtra("url"))

        // The popup ad is awaited as the latest dialog showing.
        assertTrue(runMainLooperUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertEquals(listOf("paper"), AppBizDataManager.readBackgroundList.map { it.id })

        val meTab = activity.findViewById<LinearLayout>(R.id.mainBottomTabBar).findViewWithTag<TextView>(MainActivity.TAB_TYPE_ME)
        // The invite tip adds ● to the Me tab's text, and tapping the tab clears it, so the text
        // becomes exactly Me.
        assertTrue("the invite tip marks the Me tab", runMainLooperUntil { meTab.text.endsWith("●") })
        meTab.performClick()
        assertTrue(runMainLooperUntil { meTab.text.toString() == "Me" })
        val page = activity.findViewById<ViewGroup>(R.id.mainContentView)
        // Passing texts(page) as the message makes a failure print every text on the page.
        assertTrue(texts(page).toString(), "Coins: 120 · Bonus: 30" in texts(page))
    }

    @Test
    fun aLanguageChosenOnTheMePageShowsItsStringsAndOneWithoutAStringsFileIsRefused() {
        // An intent of its own, which the screen keeps when it is recreated, as the system does.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        try {
            // Looks the tab up through controller.get() on every call rather than holding one
            // view, since a language change may recreate the screen.
            val meTab = { controller.get().findViewById<LinearLayout>(R.id.mainBottomTabBar).findViewWithTag<View>(MainActivity.TAB_TYPE_ME) }
            assertTrue(runMainLooperUntil { meTab() != null })
            meTab().performClick()
            val page = { texts(controller.get().findViewById(R.id.mainContentView)) }

            // Deutsch has no strings file: it is refused with a toast and the page keeps its
            // English "About us".
            chooseLanguage(controller.get(), "Deutsch")
            assertTrue(runMainLooperUntil { ShadowToast.getTextOfLatestToast() == "This language could not be loaded" })
            assertTrue(page().toString(), "About us" in page())

            // Français loads, and the page shows "À propos" instead.
            chooseLanguage(controller.get(), "Français")
            assertTrue(runMainLooperUntil { "À propos" in page() })
        } finally {
            // Runs even when an assertion fails, so the French strings do not stay set after the
            // test.
            CDLanguageResourceManager.clearLocaleStrings(CDLanguageBizManager.builtInLocale)
            closeAll(listOf(controller))
        }
    }

    /** Taps the Me page's Language row, then the language named in the list it opens. */
    private fun chooseLanguage(activity: MainActivity, name: String) {
        val rows = ArrayList<View>()
        // findViewsWithText matches text that contains the word, ignoring case, so the first row
        // found is clicked.
        activity.findViewById<View>(R.id.mainContentView).findViewsWithText(rows, "Language", View.FIND_VIEWS_WITH_TEXT)
        rows.first().performClick()
        assertTrue(runMainLooperUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        // The picker is an AlertDialog list; the position is the first item equal to the name, and
        // first throws if none is.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val position = (0 until list.count).first { list.getItemAtPosition(it) == name }
        list.performItemClick(null, position, list.getItemIdAtPosition(position))
    }

    /**
     * Depth-first texts of every TextView, children in order; a TextView's own children are not
     * visited and other views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

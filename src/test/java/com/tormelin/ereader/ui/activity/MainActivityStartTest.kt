package com.tormelin.ereader.ui.activity

import android.widget.LinearLayout
import android.widget.TextView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.ReaderApplication
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.useStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = useStubServer()
    }

    @Test
    fun startShowsTheServersBottomTabsWithTheFirstSelected() {
        assertTrue(RuntimeEnvironment.getApplication() is ReaderApplication)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabBar = activity.findViewById<LinearLayout>(R.id.mainBottomTabBar)

        assertTrue(runMainLooperUntil { tabBar.childCount > 0 })
        val titles = (0 until tabBar.childCount).map { (tabBar.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("Bookstore", "Bookshelf", "Rewards", "Me"), titles)
        assertEquals(listOf(true, false, false, false), (0 until tabBar.childCount).map { tabBar.getChildAt(it).isSelected })
    }
}

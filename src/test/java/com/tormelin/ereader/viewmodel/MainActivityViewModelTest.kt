/*
 * Tests MainActivityViewModel against the server that useStubServer loads from
 * stub-data-main.json. The bottom tabs, the popup ad and the update rule are each requested
 * through the view model. Each is then read back from its LiveData once the main looper has
 * delivered it. The server starts once for the whole class, so StubServer.requestedPaths keeps
 * growing across tests. For that reason the update test counts against a baseline taken before its
 * own calls.
 */
package com.tormelin.ereader.viewmodel

import android.util.StateSet
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.model.PopupAd
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.useStubServer
import com.tormelin.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * NATIVE graphics mode makes Robolectric use native rendering for graphics in every test of this
 * class.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityViewModelTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = useStubServer(File("src/test/resources/stub-data-main.json"))
    }

    @Test
    fun aTabWithAMalformedColourIsDroppedAndTheOthersKeepTheirColours() {
        val viewModel = MainActivityViewModel()
        viewModel.loadMainBottomTabInfo()

        assertTrue(runMainLooperUntil { viewModel.bottomTabItemsLiveData.value != null })
        val tabs = viewModel.bottomTabItemsLiveData.value!!
        // The tab with the malformed colour is missing, and the other two keep their order.
        assertEquals(listOf("Bookstore", "Me"), tabs.map { it.title })
        val colours = tabs[0].titleColor
        // titleColor is a state list. The selected state gets its own colour, while WILD_CARD is
        // an empty state set, so only the entry with no required state matches it.
        assertEquals(0xFFFF6A00.toInt(), colours.getColorForState(intArrayOf(android.R.attr.state_selected), 0))
        assertEquals(0xFF757575.toInt(), colours.getColorForState(StateSet.WILD_CARD, 0))
        assertTrue(tabs[0].normalIcon != null)
    }

    @Test
    fun aPopupAdOfType0ShowsOncePerIdAndAnAdWhoseImageFailsIsSkipped() {
        // This is a global flag, set before the view model exists, so the popup load runs with it
        // false.
        CDConfigs.firstInstallRun = false
        val viewModel = MainActivityViewModel()
        val shown = mutableListOf<String>()
        // Only non-null ads are recorded, by their id, in the order they arrive.
        viewModel.getPopupAdLiveData().observeForever { ad: PopupAd? -> ad?.let { shown += it.id } }

        viewModel.loadPopupAd()
        assertTrue(runMainLooperUntil { shown.size == 1 })
        viewModel.loadPopupAd()
        assertTrue(runMainLooperUntil { shown.size == 2 })
        // The second load must not repeat "once", a type 0 ad already shown. It also skips the ad
        // whose image fails, so "always" comes next.
        assertEquals(listOf("once", "always"), shown)
    }

    @Test
    fun theUpdateRuleIsAskedForOnceADay() {
        val viewModel = MainActivityViewModel()
        val rules = mutableListOf<Any?>()
        viewModel.appUpdateRuleLiveData.observeForever { rules += it }
        val asked = { StubServer.requestedPaths.count { it.endsWith("getAppUpdateRule") } }
        val askedBefore = asked()

        viewModel.checkAppUpdate()
        assertTrue(runMainLooperUntil { rules.size == 1 })
        viewModel.checkAppUpdate()
        // Runs the looper up to a limit of 1000 with a condition that never holds, giving any
        // second answer time to arrive. The result is ignored.
        runMainLooperUntil(1000) { false }
        assertEquals(1, rules.size)
        // Exactly one getAppUpdateRule request for the two calls shows that the second call did
        // not reach the server.
        assertEquals(askedBefore + 1, asked())
    }
}

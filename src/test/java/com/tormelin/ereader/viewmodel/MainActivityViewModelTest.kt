package com.tormelin.ereader.viewmodel

import android.util.StateSet
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.useStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityViewModelTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = useStubServer(File("src/test/resources/stub-data-malformed-tab.json"))
    }

    @Test
    fun aTabWithAMalformedColourIsDroppedAndTheOthersKeepTheirColours() {
        val viewModel = MainActivityViewModel()
        viewModel.loadMainBottomTabInfo()

        assertTrue(runMainLooperUntil { viewModel.bottomTabItemsLiveData.value != null })
        val tabs = viewModel.bottomTabItemsLiveData.value!!
        assertEquals(listOf("Bookstore", "Me"), tabs.map { it.title })
        val colours = tabs[0].titleColor
        assertEquals(0xFFFF6A00.toInt(), colours.getColorForState(intArrayOf(android.R.attr.state_selected), 0))
        assertEquals(0xFF757575.toInt(), colours.getColorForState(StateSet.WILD_CARD, 0))
        assertTrue(tabs[0].normalIcon != null)
    }
}

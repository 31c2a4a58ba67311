/*
 * Tests ReadBookViewModel against the default server from useStubServer. A free chapter's text
 * comes from the server and is cached under the read cache dir. A locked chapter yields only its
 * preview and price. Adding a book reaches the server's shelf. Each test builds a fresh view model
 * and fetches the chapter list of b1 in the field initialisers, before the test body runs.
 */
package com.tormelin.ereader.viewmodel

import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.useStubServer
import com.tormelin.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ReadBookViewModelTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = useStubServer()
    }

    private val viewModel = ReadBookViewModel()
    /**
     * JUnit creates a new instance for each test, so this list is fetched again each time. A null
     * list fails right here with a NullPointerException.
     */
    private val chapters = runBlocking { viewModel.fetchChapterList("b1") }!!

    @Test
    fun aFreeChaptersTextComesFromTheServerThenTheCacheAndALockedChapterGetsItsPreviewOnly() {
        val free = chapters[0]
        val text = runBlocking { viewModel.fetchChapterText(free) }!!
        assertTrue(text.startsWith("The lamp at Gull Point had burned every night for ninety years"))
        assertNull(free.previewPage)
        val cache = File(AppBizDataManager.getReadCacheDir(), "b1/b1c1.txt")
        assertEquals(text, cache.readText())
        // Overwriting the cache file shows that the second fetch reads the file, not the server.
        cache.writeText("cached text")
        assertEquals("cached text", runBlocking { viewModel.fetchChapterText(free) })

        val locked = chapters[1]
        val preview = runBlocking { viewModel.fetchChapterText(locked) }
        assertEquals("The ledger's last page held a line in a hand she did not know: a ship's name and a date not yet come.", preview)
        // Only the locked chapter gets a previewPage, here with a price of 20; the free one above
        // kept it null.
        assertEquals(20, locked.previewPage!!.previewInfo.price)
        assertFalse(File(AppBizDataManager.getReadCacheDir(), "b1/b1c2.txt").exists())
        // A direct request for the locked text must be refused with 403, so the preview is all the
        // server gives out.
        val lockedText = URL("${CDConfigs.getServerBaseUrl()}text/b1/b1c2").openConnection() as HttpURLConnection
        assertEquals(403, lockedText.responseCode)
    }

    @Test
    fun addingABookToTheShelfPutsItOnTheServersShelfAndTheAppThenKnowsItIsThere() {
        assertFalse(AppBizDataManager.isBookInBookshelf("b1"))
        viewModel.addBookToBookshelf("b1", chapters[0])
        // The shelf update completes asynchronously. The server then stores b1 against the chapter
        // passed in, b1c1.
        assertTrue(runMainLooperUntil { AppBizDataManager.isBookInBookshelf("b1") })
        assertEquals("b1c1", StubServer.bookshelf["b1"])
    }
}

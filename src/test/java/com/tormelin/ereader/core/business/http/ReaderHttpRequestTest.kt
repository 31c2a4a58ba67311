/*
 * Checks two ReaderHttpRequest helpers against the server started by useStubServer. httpExecute
 * must wrap a failing Retrofit call in RequestResult.Error rather than throw. downloadFileSafe
 * must return false and write nothing on failure, and return true with the file written on
 * success. Downloads go into a TemporaryFolder that JUnit deletes after each test.
 */
package com.tormelin.ereader.core.business.http

import com.tormelin.component.httpbiz.CDHttpRequest
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.repository.httpapi.UserApiService
import com.tormelin.ereader.useStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class ReaderHttpRequestTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = useStubServer()
    }

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun aFailedCallBecomesAnError() = runBlocking {
        val api = CDHttpRequest.create(UserApiService::class.java)
        // The stand-in server has no read history: it answers 404.
        val result = ReaderHttpRequest.httpExecute { api.getReadHistory(ReaderHttpRequest.jsonBody()) }

        // A ClassCastException here would mean httpExecute returned something other than Error.
        val exception = (result as RequestResult.Error).exception
        // The Retrofit HttpException is kept as is, so its status code 404 can still be read.
        assertEquals(404, (exception as HttpException).code())
    }

    @Test
    fun aFailedDownloadLeavesNoFile() = runBlocking {
        val target = folder.root.resolve("strings.json")
        // strings-999.json is not served, so the call returns false and the target must not exist
        // afterwards.
        assertFalse(ReaderHttpRequest.downloadFileSafe("${CDConfigs.getServerBaseUrl()}lang/strings-999.json", target.path))
        assertFalse(target.exists())
        // The same path is reused after the failure, which shows the failed attempt left nothing
        // in the way.
        assertTrue(ReaderHttpRequest.downloadFileSafe("${CDConfigs.getServerBaseUrl()}lang/strings-4.json", target.path))
        assertTrue(target.readText().contains("Lector"))
    }
}

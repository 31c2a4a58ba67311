/*
 * Checks that refreshServerConfig replaces ServerConfigManager.serverConfig with the server's
 * values and that the derived fields are computed from them.
 */
package com.tormelin.ereader.core.business.serverconfig

import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.useStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServerConfigManagerTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = useStubServer(File("src/test/resources/stub-data-main.json"))
    }

    @Test
    fun theServersSettingsReplaceTheDefaultsAndDerivedValuesFollowThem() = runBlocking {
        // The suspending refresh is awaited by runBlocking, so serverConfig is read only after it
        // has been replaced.
        ServerConfigManager.refreshServerConfig()
        val config = ServerConfigManager.serverConfig

        assertEquals(45, config.bookstoreRecentReadDismissTime)
        // 0 s falls back to 50 s.
        assertEquals(50_000L, config.fixedMaxTurnPageTimeMillis)
        // With the server's googleOrderReport, the URL is the server base URL followed by
        // order/report.
        assertEquals("${CDConfigs.getServerBaseUrl()}order/report", config.googlePurchaseHistoryCallbackUrl)
        // With GoogleOrderReport(false, "x") the URL is empty, so it is computed from
        // googleOrderReport on each read rather than fixed at refresh.
        assertEquals("", config.copy(googleOrderReport = GoogleOrderReport(false, "x")).googlePurchaseHistoryCallbackUrl)
    }
}

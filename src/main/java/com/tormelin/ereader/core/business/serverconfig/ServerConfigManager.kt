/*
 * Keeps one shared ServerConfig; only refreshServerConfig replaces it, and always as a whole
 * object.
 */
package com.tormelin.ereader.core.business.serverconfig

import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.repository.AppCommonRepository

/**
 * The server's settings; defaults until refreshServerConfig has brought the server's.
 */
object ServerConfigManager {

    /**
     * Volatile, so a config written by one thread is seen at once by readers on other threads.
     */
    @Volatile
    var serverConfig = ServerConfig()
        private set

    suspend fun refreshServerConfig() {
        val result = AppCommonRepository.getServerConfig()
        if (result is RequestResult.Success) {
            // A failed call, or a success with a null value, keeps the config held before.
            result.value?.let { serverConfig = it }
        }
    }
}

package com.tormelin.ereader.repository.biz

import android.animation.ValueAnimator
import android.os.Build
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.core.business.serverconfig.ServerConfigManager
import com.tormelin.ereader.core.kt.coroutine.CoroutineUtil
import com.tormelin.ereader.model.ReadBackground
import com.tormelin.ereader.repository.AppCommonRepository
import kotlinx.coroutines.launch

/**
 * Business data the app keeps between pages: files under the biz data folder and lists loaded at
 * start.
 */
object AppBizDataManager {

    @Volatile
    var readBackgroundList: List<ReadBackground> = emptyList()

    fun getBizDataDir() = CDConfigs.baseDirPath + "/bizData"

    /** The reader's cached chapters. */
    fun getReadCacheDir() = CDConfigs.baseDirPath + "/readCache"

    suspend fun loadReadBackgroundList() {
        val result = AppCommonRepository.getReadBackgroundList()
        if (result is RequestResult.Success) {
            result.value?.backgroundList?.let { readBackgroundList = it }
        }
    }

    /**
     * Whether prices may roll from the old to the new value: not when the system's animations
     * are turned off.
     */
    fun isNumberAnimationEnabled(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()

    /**
     * Loads again what a page outside the app (a web page, say) may have changed.
     */
    fun refreshBizData() {
        CoroutineUtil.globalIOCoroutineScope.launch {
            ServerConfigManager.refreshServerConfig()
            loadReadBackgroundList()
        }
    }
}

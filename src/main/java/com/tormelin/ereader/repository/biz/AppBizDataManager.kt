package com.tormelin.ereader.repository.biz

import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.model.ReadBackground

/**
 * Business data the app keeps between pages: files under the biz data folder and lists loaded at
 * start.
 */
object AppBizDataManager {

    @Volatile
    var readBackgroundList: List<ReadBackground> = emptyList()

    fun getBizDataDir() = CDConfigs.baseDirPath + "/bizData"
}

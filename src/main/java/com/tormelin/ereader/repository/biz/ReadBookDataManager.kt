package com.tormelin.ereader.repository.biz

/**
 * What the reader must know when it comes back to the front, e.g. that a payment changed the
 * user's chapters.
 */
object ReadBookDataManager {

    @Volatile
    private var needRefresh = false

    fun setNeedRefresh(needRefresh: Boolean) {
        this.needRefresh = needRefresh
    }

    fun isNeedRefresh() = needRefresh
}

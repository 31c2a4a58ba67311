package com.tormelin.ereader.readerengine

import com.tormelin.ereader.repository.biz.AppBizDataManager
import java.io.File

/**
 * The chapters the reader keeps on disk, one folder per book under the read cache.
 */
object BookChapterManager {

    /** Deletes the book's folder under the read cache, with all it holds. */
    fun clearBookCache(bookId: String) {
        if (bookId.isBlank()) return
        File(AppBizDataManager.getReadCacheDir(), bookId).deleteRecursively()
    }
}

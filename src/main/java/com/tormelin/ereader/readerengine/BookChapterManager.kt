package com.tormelin.ereader.readerengine

import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.business.CDApplication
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

    /** The first chapter's title as shown: the server's name, or "Chapter 1" when it gives none. */
    fun firstChapterDisplayName(chapterName: String?): String =
        chapterName?.takeIf { it.isNotBlank() } ?: CDApplication.appContext.getString(R.string.bookshelf_recommend_first_chapter)
}

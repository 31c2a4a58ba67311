package com.tormelin.ereader.repository.biz

import com.google.gson.Gson
import com.tormelin.ereader.core.architecture.MutableUnPeekLiveData
import com.tormelin.ereader.core.kt.coroutine.CoroutineUtil
import com.tormelin.ereader.model.LocalRecentReadInfo
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.sharedprefs.AppPreferencesHelper
import kotlinx.coroutines.launch

/**
 * What the reader must know when it comes back to the front, e.g. that a payment changed the
 * user's chapters; and what it keeps of the reading: progress, read chapters, the recent read
 * and the chapter text cache.
 */
object ReadBookDataManager {

    private const val KEY_READ_PROGRESS = "readProgress_"
    private const val KEY_READ_CHAPTER_IDS = "readChapterIds"
    private const val KEY_RECENT_READ = "recentRead"

    @Volatile
    private var needRefresh = false

    fun setNeedRefresh(needRefresh: Boolean) {
        this.needRefresh = needRefresh
    }

    fun isNeedRefresh() = needRefresh

    fun getReadBookControl(): ReadBookControl = ReadBookControl.getInstance()

    /** The chapter text cache: a folder per book, a file per chapter. About's clear cache empties it. */
    fun getReadCacheDir() = AppBizDataManager.getReadCacheDir()

    /** No dialog of the app waits to be shown over the reader. */
    fun hasPendingPopup() = false

    /** Where the book was left, as JSON under the book's id. */
    fun saveReadProgress(
        bookId: String,
        bookName: String?,
        chapterIndex: Int,
        pageIndex: Int,
        chapterId: String,
        chapterName: String,
    ) {
        val progress = mapOf(
            "bookName" to bookName, "chapterIndex" to chapterIndex, "pageIndex" to pageIndex,
            "chapterId" to chapterId, "chapterName" to chapterName,
        )
        AppPreferencesHelper.preferences.putString(KEY_READ_PROGRESS + bookId, Gson().toJson(progress))
    }

    fun markChapterRead(chapterId: String) {
        val ids = AppPreferencesHelper.preferences.getString(KEY_READ_CHAPTER_IDS, "")
            .split(',').filter { it.isNotEmpty() }.toSet()
        if (chapterId.isNotEmpty() && chapterId !in ids) {
            AppPreferencesHelper.preferences.putString(KEY_READ_CHAPTER_IDS, (ids + chapterId).joinToString(","))
        }
    }

    /** Each recent read added from here on: the bookstore offers to go on reading it. */
    val recentReadLiveData = MutableUnPeekLiveData<LocalRecentReadInfo?>()

    /** Called on the main thread (the reader's onDestroy). */
    fun addRecentRead(info: LocalRecentReadInfo) {
        AppPreferencesHelper.preferences.putString(KEY_RECENT_READ, Gson().toJson(info))
        recentReadLiveData.value = info
    }

    /** After the background shop: loads the reading backgrounds again. */
    fun refreshReadData() {
        CoroutineUtil.globalIOCoroutineScope.launch { AppBizDataManager.loadReadBackgroundList() }
    }
}

package com.tormelin.ereader.repository.biz

import android.animation.ValueAnimator
import android.os.Build
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.core.business.serverconfig.ServerConfigManager
import com.tormelin.ereader.core.kt.coroutine.CoroutineUtil
import com.tormelin.ereader.model.ReadBackground
import com.tormelin.ereader.repository.AppCommonRepository
import com.tormelin.ereader.repository.BookRepository
import com.tormelin.ereader.sharedprefs.AppPreferencesHelper
import com.tormelin.ereader.util.AppBizUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.ereader.report.base.ReportManager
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

    private const val KEY_BOOKSHELF_BOOK_IDS = "bookshelfBookIds"
    private const val KEY_FIRST_INSTALL_BONUS_FLAG = "firstInstallBonusFlag"
    private const val KEY_FIRST_INSTALL_FLAG = "firstInstallFlag"
    private const val KEY_FIRST_READ_REPORTED = "firstReadReported"
    private const val KEY_LAST_READ_CHAPTER = "lastReadChapter_"

    /** Set but not yet saved; null: as saved. */
    private var firstInstallBonusFlag: Boolean? = null
    private var firstInstallFlag: Boolean? = null

    private fun bookshelfBookIds(): Set<String> =
        AppPreferencesHelper.preferences.getString(KEY_BOOKSHELF_BOOK_IDS, "").split(',').filter { it.isNotEmpty() }.toSet()

    /** Whether the book is on the user's bookshelf: as the server last gave it, with what this app added since. */
    fun isBookInBookshelf(bookId: String): Boolean = bookId in bookshelfBookIds()

    /** The user's shelf as the server gave it (bookshelf/index). */
    fun saveBookshelf(bookIds: Collection<String>) {
        AppPreferencesHelper.preferences.putString(KEY_BOOKSHELF_BOOK_IDS, bookIds.toSet().joinToString(","))
    }

    /** The server told whether the book is on the user's shelf. */
    fun saveBookInBookshelf(bookId: String, inBookshelf: Boolean) =
        saveBookshelf(if (inBookshelf) bookshelfBookIds() + bookId else bookshelfBookIds() - bookId)

    /**
     * Adds the book to the shelf on the server (bookshelf/addBook); once it is there, remembers it
     * and posts "bookshelfAddBook" with the book id.
     */
    fun addToBookshelf(bookId: String, lastReadChapterId: String?) {
        CoroutineUtil.globalIOCoroutineScope.launch {
            if (BookRepository.addBookToShelf(bookId, lastReadChapterId) is RequestResult.Success) {
                saveBookInBookshelf(bookId, true)
                LiveEventBus.get<String>("bookshelfAddBook").post(bookId)
            }
        }
    }

    fun isFirstInstallBonusFlagSet() =
        firstInstallBonusFlag ?: AppPreferencesHelper.preferences.getBoolean(KEY_FIRST_INSTALL_BONUS_FLAG, false)

    fun setFirstInstallBonusFlag(flag: Boolean) {
        firstInstallBonusFlag = flag
    }

    fun isFirstInstallFlagSet() =
        firstInstallFlag ?: AppPreferencesHelper.preferences.getBoolean(KEY_FIRST_INSTALL_FLAG, false)

    fun setFirstInstallFlag(flag: Boolean) {
        firstInstallFlag = flag
    }

    /** Writes both first-install flags. */
    fun saveFirstInstallState() {
        firstInstallBonusFlag?.let { AppPreferencesHelper.preferences.putBoolean(KEY_FIRST_INSTALL_BONUS_FLAG, it) }
        firstInstallFlag?.let { AppPreferencesHelper.preferences.putBoolean(KEY_FIRST_INSTALL_FLAG, it) }
    }

    fun isFirstReadReported() = AppPreferencesHelper.preferences.getBoolean(KEY_FIRST_READ_REPORTED, false)

    fun setFirstReadReported(reported: Boolean) {
        AppPreferencesHelper.preferences.putBoolean(KEY_FIRST_READ_REPORTED, reported)
    }

    /** The first book read after install, for attribution; the stand-in reporter drops it. */
    fun reportFirstRead() {
        ReportManager.reportEvent("first_read", emptyMap(), 0)
    }

    /** No setting allows screenshots of the reader, so its pages are always secured. */
    fun isScreenshotAllowed() = false

    /** The last free chapter read in the book; the bookshelf tab, when shown, loads again to show it. */
    fun saveLastReadChapter(bookId: String, chapterId: String) {
        AppPreferencesHelper.preferences.putString(KEY_LAST_READ_CHAPTER + bookId, chapterId)
        LiveEventBus.get<Unit>(AppBizUtils.EVENT_BOOKSHELF_CHANGED).post(Unit)
    }

    /** The chapter saveLastReadChapter kept for the book; null when none was. */
    fun getLastReadChapter(bookId: String): String? =
        AppPreferencesHelper.preferences.getString(KEY_LAST_READ_CHAPTER + bookId, "").ifEmpty { null }

    /** Nothing outlives the reader page yet. */
    fun onReadPageClosed() = Unit

    /** After the reader: loads again what it may have changed. */
    fun scheduleRefresh() = refreshBizData()
}

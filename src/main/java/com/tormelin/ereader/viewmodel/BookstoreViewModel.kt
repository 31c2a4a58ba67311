package com.tormelin.ereader.viewmodel

import androidx.lifecycle.LiveData
import com.tormelin.ereader.core.architecture.MutableUnPeekLiveData
import com.tormelin.ereader.core.architecture.UnPeekLiveData
import com.tormelin.ereader.core.base.BaseViewModel
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.model.BookstoreRefreshPage
import com.tormelin.ereader.model.BookstoreServerTab
import com.tormelin.ereader.model.LocalRecentReadInfo
import com.tormelin.ereader.repository.BookstoreRepository
import com.tormelin.ereader.repository.biz.ReadBookDataManager

/**
 * The bookstore tab's data: its tabs from the server, the recent read the reader keeps, and the
 * book lists the server gives anew after a read.
 */
class BookstoreViewModel : BaseViewModel() {

    private val tabsLiveData = MutableUnPeekLiveData<ArrayList<BookstoreServerTab>>()
    private val refreshLiveData = MutableUnPeekLiveData<BookstoreRefreshPage>()

    /** The scheme of the tabs loaded last; the channel pages ask for their cards under it. */
    var schemeId = 0
        private set

    fun tabsLiveData(): UnPeekLiveData<ArrayList<BookstoreServerTab>> = tabsLiveData

    /** The book the reader was left in, each time a reader closes. */
    fun recentReadLiveData(): LiveData<LocalRecentReadInfo?> = ReadBookDataManager.recentReadLiveData

    /** The book lists of refreshRealtime, for the channel pages. */
    fun refreshLiveData(): UnPeekLiveData<BookstoreRefreshPage> = refreshLiveData

    /** The tabs when the page is made. */
    fun initTabs() = loadTabs()

    /** Asks the server for the tabs; a failed or empty answer leaves the tabs shown as they are. */
    fun loadTabs() {
        launchOnIO {
            val result = BookstoreRepository.getServerTabList()
            if (result is RequestResult.Success) {
                val page = result.value ?: return@launchOnIO
                if (page.tabList.isNullOrEmpty()) return@launchOnIO
                schemeId = page.schemeId
                tabsLiveData.postValue(page.tabList)
            }
        }
    }

    /** Another user: the server's tabs for them. */
    fun refreshUserData() = loadTabs()

    fun refreshRealtime() {
        launchOnIO {
            val result = BookstoreRepository.getRefreshPage(schemeId)
            if (result is RequestResult.Success) result.value?.let { refreshLiveData.postValue(it) }
        }
    }
}

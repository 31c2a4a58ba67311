package com.tormelin.ereader.viewmodel

import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.repository.AppCommonRepository
import com.tormelin.ereader.repository.biz.AppBizDataManager
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the reading backgrounds for the reader.
 */
fun requestReadBackgroundListBlock(): suspend CoroutineScope.() -> Unit = {
    AppBizDataManager.loadReadBackgroundList()
}

/**
 * Asks for the page to open at start and posts it to the view model.
 */
fun defaultDeepLinkBlock(isFirst: Boolean, viewModel: MainActivityViewModel): suspend CoroutineScope.() -> Unit = {
    val result = AppCommonRepository.getDefaultDeepLink(isFirst)
    if (result is RequestResult.Success && !result.value?.deepLink.isNullOrBlank()) {
        viewModel.getDeepLinkLiveData().postValue(result.value)
    }
}

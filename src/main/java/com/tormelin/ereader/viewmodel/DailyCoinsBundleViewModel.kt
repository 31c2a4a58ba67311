/*
 * Loads the daily coins bundle page for a page source and book, and posts it as a ViewResult.
 */
package com.tormelin.ereader.viewmodel

import androidx.lifecycle.MutableLiveData
import com.tormelin.ereader.base.ViewResult
import com.tormelin.ereader.core.base.BaseViewModel
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.repository.PayBizManager

class DailyCoinsBundleViewModel : BaseViewModel() {

    val resultLiveData = MutableLiveData<ViewResult<*>>()

    fun loadPage(pageSource: String, bookId: String) {
        launchOnIO {
            // A Success or Error of the request becomes the matching ViewResult. postValue is used
            // because this runs inside launchOnIO's coroutine.
            resultLiveData.postValue(
                when (val result = PayBizManager.getDailyCoinsBundlePage(pageSource, bookId)) {
                    is RequestResult.Success -> ViewResult.Success(result.value)
                    is RequestResult.Error -> ViewResult.Error(result.exception)
                }
            )
        }
    }
}

/*
 * Holds the server's language list and builds the request that fetches it, in the form
 * ReaderHttpRequest.httpExecute takes.
 */
package com.tormelin.ereader.core.business.langresource

import com.tormelin.component.httpbiz.CDHttpRequest
import com.tormelin.component.httpbiz.CDHttpRespData
import com.tormelin.ereader.core.business.http.ReaderHttpRequest
import com.tormelin.ereader.repository.httpapi.AppCommonApiService
import java.io.Serializable

data class LangListPage(
    val langList: List<LangListItem>? = null,
) : Serializable

/**
 * Returns the call without running it; each run gets the API service from CDHttpRequest and posts
 * an empty JSON body, {}.
 */
fun langListRequest(): suspend () -> CDHttpRespData<LangListPage> = {
    CDHttpRequest.create(AppCommonApiService::class.java).getLangList(ReaderHttpRequest.jsonBody())
}

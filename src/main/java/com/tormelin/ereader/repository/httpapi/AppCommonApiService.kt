/*
 * A Retrofit interface for app-wide endpoints. Every method is a suspend POST whose only argument
 * is a JSON RequestBody and whose reply is parsed into CDHttpRespData of the page model. The paths
 * are relative, so Retrofit resolves them against the base URL of whatever instance CDHttpRequest
 * builds.
 */
package com.tormelin.ereader.repository.httpapi

import com.tormelin.component.httpbiz.CDHttpRespData
import com.tormelin.component.httpbiz.CDResponseAnnotation
import com.tormelin.ereader.core.business.langresource.LangListPage
import com.tormelin.ereader.core.business.serverconfig.ServerConfig
import com.tormelin.ereader.model.AppUpdateRule
import com.tormelin.ereader.model.DefaultDeepLinkInfo
import com.tormelin.ereader.model.MainBottomTabPage
import com.tormelin.ereader.model.PopupAdPage
import com.tormelin.ereader.model.ReadBackgroundListPage
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * App-wide pages: start-up content, languages and the main screen's tabs.
 */
interface AppCommonApiService {

    @CDResponseAnnotation
    @POST("c3/v1/common/getLangList")
    suspend fun getLangList(@Body body: RequestBody): CDHttpRespData<LangListPage>

    @CDResponseAnnotation
    @POST("c3/v1/common/getMainBottomTab")
    suspend fun getMainBottomTabPage(@Body body: RequestBody): CDHttpRespData<MainBottomTabPage>

    /**
     * The only endpoint here under activity/ instead of common/.
     */
    @CDResponseAnnotation
    @POST("c3/v1/activity/getPopupAd")
    suspend fun getPopupAdPage(@Body body: RequestBody): CDHttpRespData<PopupAdPage>

    @CDResponseAnnotation
    @POST("c3/v1/common/getAppUpdateRule")
    suspend fun getAppUpdateRule(@Body body: RequestBody): CDHttpRespData<AppUpdateRule>

    @CDResponseAnnotation
    @POST("c3/v1/common/getReadBackgroundList")
    suspend fun getReadBackgroundList(@Body body: RequestBody): CDHttpRespData<ReadBackgroundListPage>

    @CDResponseAnnotation
    @POST("c3/v1/common/getServerConfig")
    suspend fun getServerConfig(@Body body: RequestBody): CDHttpRespData<ServerConfig>

    @CDResponseAnnotation
    @POST("c3/v1/common/getDefaultDeepLink")
    suspend fun getDefaultDeepLink(@Body body: RequestBody): CDHttpRespData<DefaultDeepLinkInfo>
}

/*
 * Holds one shared ActivitiesRepository for the popup-ad and app-update-rule calls. It also
 * records in user preferences, for each ad id, whether that ad was shown.
 */
package com.tormelin.ereader.repository

import com.tormelin.component.httpbiz.CDHttpRequest
import com.tormelin.ereader.core.business.http.ReaderHttpRequest
import com.tormelin.ereader.repository.httpapi.AppCommonApiService
import com.tormelin.ereader.sharedprefs.AppPreferencesHelper

/**
 * Activities and popup ads; remembers which ads were shown.
 */
object ActivitiesManager {

    val activitiesRepository = ActivitiesRepository()

    /**
     * The key is "adShown_" plus the id; an id that was never marked reads as false.
     */
    fun isAdShown(id: String) = AppPreferencesHelper.userPrefs.getBoolean("adShown_$id", false)

    fun markAdShown(id: String) = AppPreferencesHelper.userPrefs.putBoolean("adShown_$id", true)
}

class ActivitiesRepository {

    /**
     * Builds the service again on each access; no instance is held here.
     */
    private val api get() = CDHttpRequest.create(AppCommonApiService::class.java)

    suspend fun getPopupAdPage() =
        ReaderHttpRequest.httpExecute { api.getPopupAdPage(ReaderHttpRequest.jsonBody()) }

    suspend fun getAppUpdateRule() =
        ReaderHttpRequest.httpExecute { api.getAppUpdateRule(ReaderHttpRequest.jsonBody()) }
}

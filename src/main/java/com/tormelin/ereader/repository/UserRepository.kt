/*
 * A single instance holding the user's server calls, plus two checks read from UserManager's
 * state.
 */
package com.tormelin.ereader.repository

import com.tormelin.component.httpbiz.CDHttpRequest
import com.tormelin.ereader.core.business.http.ReaderHttpRequest
import com.tormelin.ereader.core.business.user.UserManager
import com.tormelin.ereader.repository.httpapi.UserApiService

class UserRepository private constructor() {

    private val api get() = CDHttpRequest.create(UserApiService::class.java)

    /**
     * Both calls send an empty JSON body and return a RequestResult from httpExecute.
     */
    suspend fun getMyInfo() = ReaderHttpRequest.httpExecute { api.getMyInfo(ReaderHttpRequest.jsonBody()) }

    suspend fun getAppEvaluate() = ReaderHttpRequest.httpExecute { api.getAppEvaluate(ReaderHttpRequest.jsonBody()) }

    /** Signed in: the user has a session with the server. */
    val isLoggedIn: Boolean
        get() = UserManager.userSession.isNotEmpty() && UserManager.user != null

    /**
     * False when there is no user, or when the email is null or blank.
     */
    val isEmailBound: Boolean
        get() = !UserManager.user?.email.isNullOrBlank()

    companion object {
        private val instance = UserRepository()

        // Always returns the one instance built when the companion is initialised.
        fun getInstance() = instance
    }
}

package com.tormelin.ereader.repository

import com.tormelin.component.httpbiz.CDHttpRequest
import com.tormelin.ereader.core.business.http.ReaderHttpRequest
import com.tormelin.ereader.repository.httpapi.UserApiService

class UserRepository private constructor() {

    private val api get() = CDHttpRequest.create(UserApiService::class.java)

    suspend fun getMyInfo() = ReaderHttpRequest.httpExecute { api.getMyInfo(ReaderHttpRequest.jsonBody()) }

    companion object {
        private val instance = UserRepository()

        fun getInstance() = instance
    }
}

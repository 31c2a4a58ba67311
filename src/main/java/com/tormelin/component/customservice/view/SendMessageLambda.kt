package com.tormelin.component.customservice.view

import android.widget.Toast
import com.tormelin.component.core.CDComponent
import com.tormelin.component.customservice.CDCustomService
import com.tormelin.ereader.core.business.http.RequestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SendMessageLambda(private val viewModel: CustomServiceChatViewModel) {

    suspend operator fun invoke() {
        when (val result = CDCustomService.customServiceRepository.customerAnnie()) {
            is RequestResult.Success -> {
                viewModel.sendingState.postValue(false)
                CDCustomService.pullMessage()
            }

            is RequestResult.Error -> {
                // The send button comes back, so the user can try again.
                viewModel.sendingState.postValue(false)
                // Shows a toast only for a non-blank message, switching to Main to show it.
                result.exception?.message?.takeIf { it.isNotBlank() }?.let { message ->
                    withContext(Dispatchers.Main) {
                        Toast.makeText(CDComponent.context, message, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}

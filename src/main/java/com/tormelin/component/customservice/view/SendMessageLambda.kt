package com.tormelin.component.customservice.view

import android.widget.Toast
import com.tormelin.component.core.CDComponent
import com.tormelin.component.customservice.CDCustomService
import com.tormelin.component.customservice.model.RequestResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SendMessageLambda(private val viewModel: CustomServiceChatViewModel) {

    suspend operator fun invoke() {
        when (val result = CDCustomService.customServiceRepository.customerAnnie()) {
            is RequestResult.Success -> {
                // Only this branch resets sendingState.
                viewModel.sendingState.postValue(false)
                CDCustomService.pullMessage()
            }

            is RequestResult.Error -> {
                // Shows a toast only for a non-blank message, switching to Main to show it; "?:
                // Unit" keeps the branch Unit when there is no message.
                result.exception?.message?.takeIf { it.isNotBlank() }?.let { message ->
                    withContext(Dispatchers.Main) {
                        Toast.makeText(CDComponent.context, message, Toast.LENGTH_LONG).show()
                    }
                } ?: Unit
            }
        }
    }
}

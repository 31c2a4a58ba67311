/*
 * Shows the error's exception message in a long toast through the component context; call it on a
 * thread that can show toasts.
 */
package com.tormelin.component.customservice.view

import android.widget.Toast
import com.tormelin.component.core.CDComponent
import com.tormelin.ereader.core.business.http.RequestResult

class RequestErrorToastLambda(
    private val error: RequestResult.Error,
) {
    suspend operator fun invoke() {
        Toast.makeText(CDComponent.context, error.exception!!.message, Toast.LENGTH_LONG)
            .show()
    }
}

package com.tormelin.component.pay.base.model

/**
 * A message about a payment for the app's logs and reports: tag names the kind, message says what
 * happened.
 */
data class PayReportMessage(
    val tag: String,
    val message: String
)

// Stand-in for the attribution reporting SDK behind ReportManager (an ad-attribution service, not
// rebuilt here): it only keeps the application it was started with; events are dropped.
package com.tormelin.ereader.report.base

import android.app.Application

object ReportManager {

    var application: Application? = null
        private set

    fun init(application: Application) {
        this.application = application
    }

    fun reportAFAddToCartEvent(bookId: String, price: String) = Unit

    fun rechargeSuccess(price: String, activityId: String) = Unit

    fun reportEvent(event: String, values: Map<String, Any?>, channel: Int) = Unit

    fun openReadingPage(bookId: String) = Unit
}

// Stand-in for the Play install-referrer check (a Play Store service, not rebuilt here): the
// referrer is always unknown.
package com.tormelin.ereader.report.base

import android.content.Context

object ReportBizManager {

    var installReferrer: String? = null
        private set

    fun checkInstallReferrerPlayStoreApi(context: Context) {
        installReferrer = null
    }
}

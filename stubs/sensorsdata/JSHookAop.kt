// Stand-in for the unserved SensorsData analytics SDK: its WebView hook. The real one sets up the
// H5 bridge before a page loads; here it does nothing. The app imports it from this package.
package com.sensorsdata.analytics.android.sdk.jsbridge

import android.view.View

object JSHookAop {

    @JvmStatic
    fun loadUrl(view: View?, url: String?) {
    }
}

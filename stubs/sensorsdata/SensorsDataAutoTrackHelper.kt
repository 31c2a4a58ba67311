// Stand-in for the unserved SensorsData analytics SDK: the auto-track hooks the app calls, as no-ops.
// The app imports them from this autotrack.aop package; the same object is also in the sdk package.
package com.sensorsdata.analytics.android.autotrack.aop

import android.content.DialogInterface
import android.view.View

object SensorsDataAutoTrackHelper {

    @JvmStatic
    fun trackViewOnClick(view: View?) {
    }

    @JvmStatic
    fun trackDialog(dialog: DialogInterface?, which: Int) {
    }
}

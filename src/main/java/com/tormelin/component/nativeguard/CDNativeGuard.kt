// Stand-in for the app's native guard library (a .so that watches for native attacks), which is
// not part of this source tree: it keeps what init is given and checks nothing.
package com.tormelin.component.nativeguard

import android.content.Context
import com.tormelin.ereader.core.business.CDApplication

object CDNativeGuard {

    var checks: IntArray = IntArray(0)
        private set

    private var callback: CDApplication.NativeGuardCallback? = null

    fun init(checks: IntArray, context: Context, callback: CDApplication.NativeGuardCallback) {
        this.checks = checks
        this.callback = callback
    }
}

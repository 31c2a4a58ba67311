// Stand-in for the push service SDK (a vendor push host, not rebuilt here): it records that the
// service was asked to start; messages reach the app through the "pushMessageReceived" bus event.
package com.tormelin.ereader.push.base

object PushManager {

    var startedServiceType = 0
        private set

    fun initPushService(serviceType: Int) {
        startedServiceType = serviceType
    }
}

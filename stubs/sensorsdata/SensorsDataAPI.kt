// Stand-in for the unserved SensorsData analytics SDK (com.sensorsdata.analytics.android.sdk): only the
// members this app calls. Events are kept in memory (the last 200) and sent nowhere.
package com.sensorsdata.analytics.android.sdk

import android.content.Context
import org.json.JSONObject

class SAConfigOptions(val serverUrl: String) {

    var logEnabled: Boolean = false
        private set

    fun enableLog(enable: Boolean): SAConfigOptions {
        logEnabled = enable
        return this
    }
}

class SensorsDataAPI private constructor(val options: SAConfigOptions?) {

    /** One tracked event, as recorded. */
    data class Event(val name: String, val properties: JSONObject?, val loginId: String?)

    private val events = ArrayDeque<Event>()

    @Volatile
    var loginId: String? = null
        private set

    /** The recorded events, oldest first (at most [MAX_EVENTS]). */
    val trackedEvents: List<Event> get() = synchronized(events) { events.toList() }

    fun track(eventName: String, properties: JSONObject?) {
        synchronized(events) {
            if (events.size == MAX_EVENTS) events.removeFirst()
            events.addLast(Event(eventName, properties, loginId))
        }
    }

    fun login(loginId: String) {
        this.loginId = loginId
    }

    companion object {
        const val MAX_EVENTS = 200

        @Volatile
        private var instance: SensorsDataAPI? = null

        @JvmStatic
        fun startWithConfigOptions(context: Context, options: SAConfigOptions) {
            synchronized(this) { if (instance?.options == null) instance = SensorsDataAPI(options) }
        }

        /** The started instance, or a recording one when the SDK was not started. */
        @JvmStatic
        fun sharedInstance(): SensorsDataAPI =
            instance ?: synchronized(this) { instance ?: SensorsDataAPI(null).also { instance = it } }
    }
}

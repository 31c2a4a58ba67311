/*
 * init starts the SDK with the server URL from resources and a log switch; track,
 * trackLanguageChange and trackError then all send through the SDK's shared instance.
 */
package com.tormelin.ereader.core.business

import android.content.Context
import com.sensorsdata.analytics.android.sdk.SAConfigOptions
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.tormelin.app.ereader.R
import com.tormelin.component.core.CDComponent
import org.json.JSONObject

/**
 * The app's analytics events, sent through the SensorsData SDK.
 */
object SensorsDataHelper {

    /**
     * enableLog turns on the SDK's own logging, not the app's.
     */
    fun init(context: Context, enableLog: Boolean) {
        SensorsDataAPI.startWithConfigOptions(
            context,
            SAConfigOptions(context.getString(R.string.config_sensors_server_url)).enableLog(enableLog)
        )
    }

    fun track(event: String, properties: JSONObject) {
        SensorsDataAPI.sharedInstance().track(event, properties)
    }

    /**
     * Sends the language id that CDComponent.configs holds at the moment of the call, so call it
     * after the new language is stored.
     */
    fun trackLanguageChange() {
        SensorsDataAPI.sharedInstance().track(
            "languageChange",
            JSONObject().put("lang_id", CDComponent.configs.langId)
        )
    }

    /**
     * Builds one appError event from five fixed fields plus any caller-supplied extras; an empty
     * extraParams map sends only the fixed five.
     */
    fun trackError(
        errorType: String,
        errorMessage: String,
        errorCode: String,
        errorDetail: String,
        errorSource: String,
        extraParams: HashMap<String, String>
    ) {
        val properties = JSONObject()
            .put("error_type", errorType)
            .put("error_message", errorMessage)
            .put("error_code", errorCode)
            .put("error_detail", errorDetail)
            .put("error_source", errorSource)
        // Extras are put after the fixed fields, so an extra key such as error_code replaces the
        // fixed value of that name.
        extraParams.forEach { (key, value) -> properties.put(key, value) }
        SensorsDataAPI.sharedInstance().track("appError", properties)
    }
}

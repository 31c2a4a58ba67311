package com.tormelin.ereader.sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormelin.ereader.core.business.CDApplication;

/**
 * The app's preference files.
 */
public final class AppPreferencesHelper {

    public static final KeyValuePrefs userPrefs = new KeyValuePrefs("user_prefs");

    public static final KeyValuePrefs notificationPrefs = new KeyValuePrefs("notification_prefs");

    private AppPreferencesHelper() {
    }

    public static SharedPreferences getPreferences() {
        return CDApplication.getAppContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }
}

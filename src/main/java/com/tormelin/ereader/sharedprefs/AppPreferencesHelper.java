package com.tormelin.ereader.sharedprefs;

/**
 * The app's preference files.
 */
public final class AppPreferencesHelper {

    public static final KeyValuePrefs userPrefs = new KeyValuePrefs("user_prefs");

    public static final KeyValuePrefs notificationPrefs = new KeyValuePrefs("notification_prefs");

    private AppPreferencesHelper() {
    }

    public static final KeyValuePrefs preferences = new KeyValuePrefs("app_prefs");

    public static KeyValuePrefs getPreferences() {
        return preferences;
    }

    /**
     * The version of the data the app ships with; "" for none.
     */
    public static String locallyDataVersion = "";
}

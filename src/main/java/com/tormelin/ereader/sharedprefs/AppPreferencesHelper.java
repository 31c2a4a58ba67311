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

    public static KeyValuePrefs prefs() {
        return preferences;
    }

    private static final String KEY_COMMENT_PRIVACY_ACCEPTED = "commentPrivacyAccepted";

    /** Whether the user accepted the comment privacy terms. */
    public static boolean isCommentPrivacyAccepted() {
        return preferences.getBoolean(KEY_COMMENT_PRIVACY_ACCEPTED, false);
    }

    public static void setCommentPrivacyAccepted(boolean accepted) {
        preferences.putBoolean(KEY_COMMENT_PRIVACY_ACCEPTED, accepted);
    }

    /**
     * The version of the data the app ships with; "" for none.
     */
    public static String locallyDataVersion = "";
}

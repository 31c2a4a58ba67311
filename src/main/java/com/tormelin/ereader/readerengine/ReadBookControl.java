package com.tormelin.ereader.readerengine;

import com.tormelin.ereader.sharedprefs.AppPreferencesHelper;

/**
 * The reader's settings, one instance for the app. So far only whether the reader shows its night
 * theme, kept in the app's preferences.
 */
public final class ReadBookControl {

    private static final String KEY_NIGHT_MODE = "readNightMode";

    private static final ReadBookControl INSTANCE = new ReadBookControl();

    private ReadBookControl() {
    }

    public static ReadBookControl getInstance() {
        return INSTANCE;
    }

    public boolean isNightMode() {
        return AppPreferencesHelper.getPreferences().getBoolean(KEY_NIGHT_MODE, false);
    }
}

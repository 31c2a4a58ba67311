package com.tormelin.ereader.core.business;

import android.app.Application;
import android.content.Context;

/**
 * Base Application of the app. Holds the process-wide application and its (language-wrapped)
 * context as static fields, so both Kotlin property access and the getters work.
 */
public class CDApplication extends Application {

    public static Context appContext;

    public static Application application;

    private static CDApplication instance;

    public static CDApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Context appContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Called first in attachBaseContext, before anything reads the context.
     */
    protected void initBaseContext(Context base) {
        instance = this;
        application = this;
        appContext = base;
    }

    /**
     * Handed to the native guard; it reports nothing back to the app.
     */
    public static class NativeGuardCallback {
    }
}

package com.tormelin.ereader.core.business;

import android.content.Context;

import com.tormelin.app.ereader.R;
import com.tormelin.ereader.core.business.langresource.CDLanguageBizManager;

/**
 * App-wide configuration, read from resources at start. Fields and getters are static so both
 * Kotlin property and call syntax work.
 */
public final class CDConfigs {

    /** System property that points the app at another server, e.g. a local stand-in. */
    public static final String SERVER_URL_PROPERTY = "ereader.server.url";

    public static String APP_KEY = "";
    public static int uniqueAppId;
    public static String productX = "";
    public static String channel = "";
    public static String protocolVersion = "";
    public static boolean isAbroad;
    public static boolean isSimplifiedChinese;
    public static boolean firstInstallRun;
    public static String baseDirPath = "";

    private static String serverBaseUrl = "";

    private CDConfigs() {
    }

    public static void init(Context context) {
        APP_KEY = context.getString(R.string.config_app_key);
        uniqueAppId = context.getResources().getInteger(R.integer.config_app_id);
        productX = context.getString(R.string.config_product_x);
        channel = context.getString(R.string.config_channel);
        protocolVersion = context.getString(R.string.config_protocol_version);
        isAbroad = context.getResources().getBoolean(R.bool.config_is_abroad);
        isSimplifiedChinese = CDLanguageBizManager.INSTANCE.getBuiltInLangId() == CDLanguageBizManager.LANG_ID_SIMPLIFIED_CHINESE;
        baseDirPath = context.getFilesDir().getAbsolutePath();
        serverBaseUrl = System.getProperty(SERVER_URL_PROPERTY, context.getString(R.string.config_server_base_url));
    }

    public static boolean isAbroad() {
        return isAbroad;
    }

    public static boolean isFirstInstallRun() {
        return firstInstallRun;
    }

    public static String getServerBaseUrl() {
        return serverBaseUrl;
    }
}

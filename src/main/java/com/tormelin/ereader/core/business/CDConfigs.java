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
    public static boolean isTraditionalChinese;
    /** Simplified or traditional Chinese. */
    public static boolean isChineseLanguage;
    public static boolean firstInstallRun;
    public static String baseDirPath = "";
    /** The pay server: the server base URL, and the app's ids there. */
    public static String payBaseUrl = "";
    public static String payAppId = "";
    public static String payVersion = "";
    public static String payMerchandiseId = "";
    public static String payRechargeItemConfigVersion = "";
    /** Version of the SKU list; null until known. */
    public static String paySkuListVersion;
    /** Id of the campaign that brought the user (sendid of the pay pages); null when none. */
    public static String sendId;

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
        isTraditionalChinese = CDLanguageBizManager.INSTANCE.getBuiltInLangId() == CDLanguageBizManager.LANG_ID_TRADITIONAL_CHINESE;
        isChineseLanguage = isSimplifiedChinese || isTraditionalChinese;
        baseDirPath = context.getFilesDir().getAbsolutePath();
        serverBaseUrl = System.getProperty(SERVER_URL_PROPERTY, context.getString(R.string.config_server_base_url));
        payBaseUrl = serverBaseUrl;
        payAppId = context.getString(R.string.config_pay_app_id);
        payVersion = context.getString(R.string.config_pay_version);
        payMerchandiseId = context.getString(R.string.config_pay_merchandise_id);
        payRechargeItemConfigVersion = context.getString(R.string.config_pay_recharge_item_config_version);
        paySkuListVersion = emptyToNull(context.getString(R.string.config_pay_sku_list_version));
        sendId = emptyToNull(context.getString(R.string.config_send_id));
    }

    public static boolean isAbroad() {
        return isAbroad;
    }

    public static boolean isFirstInstallRun() {
        return firstInstallRun;
    }

    public static String getProductX() {
        return productX;
    }

    /**
     * Takes a campaign id brought by a page (owner: the page); a blank one keeps the id already
     * known.
     */
    public static void trySetSendId(String newSendId, String owner) {
        if (newSendId != null && !newSendId.isEmpty()) {
            sendId = newSendId;
        }
    }

    public static String getServerBaseUrl() {
        return serverBaseUrl;
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}

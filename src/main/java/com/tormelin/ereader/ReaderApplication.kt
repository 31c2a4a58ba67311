/*
 * Application entry point that runs different startup paths depending on whether the process is
 * the main one. attachBaseContext decides this and, only in the main process, swaps in a
 * language-configured context before the framework receives it. onCreate then runs a short common
 * setup in every process, returns early in any other process after an optional push-service start,
 * and in the main process initializes protection, networking, reporting, event observers and
 * lifecycle hooks in order. The memory callbacks trim the image loader on a background coroutine.
 */
package com.tormelin.ereader

import android.content.Context
import com.tormelin.component.core.CDComponent
import com.tormelin.component.core.CDComponentConfigs
import com.tormelin.component.httpbiz.CDHttpRequest
import com.tormelin.component.languageresource.CDLanguageResourceManager
import com.tormelin.component.nativeguard.CDNativeGuard
import com.tormelin.ereader.bizdiff.BizDiffManager
import com.tormelin.ereader.core.business.CDApplication
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.business.SensorsDataHelper
import com.tormelin.ereader.core.business.langresource.CDLanguageBizManager
import com.tormelin.ereader.core.business.prefs.SettingsPreferencesHelper
import com.tormelin.ereader.core.business.user.UserManager
import com.tormelin.ereader.core.imageloader.CDImageLoader
import com.tormelin.ereader.core.kt.coroutine.CoroutineUtil
import com.tormelin.ereader.core.util.AppUtil
import com.tormelin.ereader.core.util.CommonUtil
import com.tormelin.ereader.core.util.NotificationUtil
import com.tormelin.ereader.http.CDHttpBizReportInterceptor
import com.tormelin.ereader.http.CDHttpHeaderInterceptor
import com.tormelin.ereader.http.networktrace.NetworkTraceListener
import com.tormelin.ereader.model.RealtimeActivityBackstopData
import com.tormelin.ereader.push.base.PushManager
import com.tormelin.ereader.push.base.PushMessage
import com.tormelin.ereader.report.base.ReportBizManager
import com.tormelin.ereader.report.base.ReportManager
import com.tormelin.ereader.sharedprefs.AppPreferencesHelper
import com.tormelin.ereader.util.AppBizActivityLifecycleCallbacks
import com.tormelin.ereader.util.AppBizProcessLifecycleObserver
import com.tormelin.ereader.util.CDAppProtect
import com.tormelin.ereader.util.PushMessageHandlerUtil
import com.jeremyliao.liveeventbus.LiveEventBus
import com.knightboot.spwaitkiller.SpWaitKiller
import kotlinx.coroutines.launch
import me.jessyan.autosize.AutoSizeConfig

class ReaderApplication : CDApplication() {

    companion object {
        @JvmStatic
        fun handleRealtimeBackstop(realtimeActivityBackstopData: RealtimeActivityBackstopData) {
            // Converts the backstop data into a PushMessage and uses the overload without an
            // application argument.
            PushMessageHandlerUtil.handlePushMessage(realtimeActivityBackstopData.toPushMessage())
        }

        @JvmStatic
        fun handlePushMessage(application: ReaderApplication, pushMessage: PushMessage) {
            PushMessageHandlerUtil.handlePushMessage(application, pushMessage)
        }
    }

    /**
     * Defaults to true, but attachBaseContext sets it before onCreate reads it.
     */
    @JvmField
    var isMainProcess = true

    override fun attachBaseContext(base: Context) {
        initBaseContext(base)
        isMainProcess = AppUtil.isMainProcess(base);
        if (isMainProcess) {
            //app language.
            CDLanguageBizManager.initBuiltInLang(base);
            val contextWrapper = CDLanguageBizManager.setAppLanguage(base);
            //resource manager.
            CDLanguageResourceManager.init(
                contextWrapper,
                CDLanguageBizManager.supportedLocales,
                CDLanguageBizManager.builtInLocale
            )
            super.attachBaseContext(contextWrapper)
        } else {
            // Other processes skip all language setup and keep the original context.
            super.attachBaseContext(base)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Lines from here through UserManager.init run in every process, before the early return
        // below.
        CommonUtil.init(this)
        NotificationUtil.initChannels(application)

        CDConfigs.init(this)

        UserManager.init()

        if (!isMainProcess) {
            // init push sdk in sub process.
            // 国内版初始化推送服务
            if (!CDConfigs.isAbroad) {
                // Runs only in a non-main process, and only when CDConfigs.isAbroad is false.
                PushManager.initPushService(1)
            }
            return
        }

        // 应用加固相关
        CDAppProtect.protect()

        //语言Resource
        try {
            // If wrapping throws, the stack trace is printed and appContext keeps its previous
            // value.
            appContext = CDLanguageResourceManager.wrapRestringContext(appContext);
        } catch (e: Exception) {
            e.printStackTrace()
        }

        //排除超大字体
        AutoSizeConfig.getInstance().setExcludeFontScale(true)

        //性能优化
        CoroutineUtil.globalIOCoroutineScope.launch {
            // SpWaitKiller 初始化，失败时忽略
            try {
                // Launched on the global IO scope, so onCreate continues without waiting for it.
                SpWaitKiller.Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww(this@ReaderApplication)
                    .Wwwwwwwwwwwwwwwwwwwwwwwwwwwwww().Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww()
            } catch (e: Exception) {
            }
        }

        //语言
        CDLanguageBizManager.initCachedCurrentLangId()

        // init appConfig
        CDConfigs.firstInstallRun = SettingsPreferencesHelper.isFirstInstall()

        // May be null, in which case every user field passed below falls back to an empty string.
        val user = UserManager.user

        //common components.
        CDComponent.init(
            this,
            CDComponentConfigs()
                .setAppId(CDConfigs.uniqueAppId)
                .setAppKey(CDConfigs.APP_KEY)
                .setProductX(CDConfigs.productX)
                .setCoreVersion("3")
                .setLangId(CDLanguageBizManager.currentLangId)
                .setChannel(CDConfigs.channel)
                .setGuid(UserManager.guid)
                .setSid(UserManager.userSession)
                .setUserId(user?.userId ?: "")
                .setUserAccountName(user?.account ?: "")
                .setUserNickname(user?.nickname ?: "")
                .setUserHeadUrl(user?.headImgUrl ?: "")
                .setUserHeadFrameUrl(user?.headFrameUrl ?: "")
                .setServerProtocolVersion(CDConfigs.protocolVersion)
        )

        //网络服务器配置
        try {
            // A failure in any step prints the trace and skips the rest of this block, so
            // interceptors and proxy settings apply only if the earlier steps succeed.
            CDHttpRequest.init(CDConfigs.getServerBaseUrl(), false)
            //statistics
            CDHttpRequest.addInterceptor(CDHttpBizReportInterceptor())
            //common headers.
            CDHttpRequest.addInterceptor(CDHttpHeaderInterceptor())
            //network trace
            CDHttpRequest.setEventListenerFactory(
                NetworkTraceListener.FACTORY
            )
            //proxy support
            CDHttpRequest.setEnableProxy(
                AppPreferencesHelper.getPreferences().getBoolean("enableHP", false)
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        CDImageLoader.init(this, false)

        // 初始化归因referrer相关
        ReportBizManager.checkInstallReferrerPlayStoreApi(this)

        // Because && binds tighter than ||, being abroad is enough on its own; otherwise both
        // simplified Chinese and agreed privacy are needed, so isAbroad false, isSimplifiedChinese
        // true and agreed false skips the init.
        if ((CDConfigs.isAbroad || CDConfigs.isSimplifiedChinese && SettingsPreferencesHelper.isAgreedPrivacy())) {
            // 初始化神策数据
            CoroutineUtil.globalIOCoroutineScope.launch {
                SensorsDataHelper.init(this@ReaderApplication, false)
            }
        }

        // observeForever has no lifecycle owner, so both observers stay registered for the life of
        // the process.
        LiveEventBus.get("pushMessageReceived", PushMessage::class.java)
            .observeForever { pushMessage: PushMessage ->
                handlePushMessage(this, pushMessage)
            }

        LiveEventBus.get<RealtimeActivityBackstopData>("realtimeActivityBackstop")
            .observeForever { realtimeActivityBackstopData: RealtimeActivityBackstopData ->
                handleRealtimeBackstop(realtimeActivityBackstopData)
            }

        BizDiffManager.init(this)
        CDImageLoader.init(this, false)

        Global.registerProcessLifecycleObserver(AppBizProcessLifecycleObserver())
        registerActivityLifecycleCallbacks(AppBizActivityLifecycleCallbacks())
        try {
            // Any exception from ReportManager.init is discarded without logging.
            ReportManager.init(this)
        } catch (e: Exception) {
        }

        // native 攻击风险监控
        CDNativeGuard.init(
            intArrayOf(6, 5, 7, 11, 4),
            this,
            NativeGuardCallback()
        )
    }

    override fun onLowMemory() {
        // Trimming runs on the IO scope, so super.onLowMemory returns without waiting for it.
        CoroutineUtil.globalIOCoroutineScope.launch {
            CDImageLoader.trimMemory(this@ReaderApplication, true, false)
        }
        super.onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        // Trimming happens only at TRIM_MEMORY_RUNNING_CRITICAL (15) or above, so
        // TRIM_MEMORY_UI_HIDDEN (20) triggers it and TRIM_MEMORY_RUNNING_LOW (10) does not.
        if (level >= TRIM_MEMORY_RUNNING_CRITICAL) {
            CoroutineUtil.globalIOCoroutineScope.launch {
                CDImageLoader.trimMemory(this@ReaderApplication, true, false)
            }
        }
        super.onTrimMemory(level)
    }

}

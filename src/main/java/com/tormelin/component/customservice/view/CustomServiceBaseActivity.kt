/*
 * Gives chat screens a base activity whose context, resources and override configuration all carry
 * the chat locale and the host language-pack overrides. attachBaseContext stacks the chat-locale
 * context, the language-pack wrapper and a ConfigurationContextWrapper. getResources lazily caches
 * the wrapped Resources, and applyOverrideConfiguration rebuilds any override from the base
 * configuration. The activity is its own CoroutineScope, backed by mainScope and cancelled in
 * onDestroy. systemBar is assigned only in onCreate, so applySystemBarColors must run after that.
 */
package com.tormelin.component.customservice.view

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.R
import androidx.appcompat.app.AppCompatActivity
import com.tormelin.component.customservice.CDCustomService
import com.tormelin.component.customservice.util.ChatTimeUtils
import com.tormelin.component.languageresource.CDLanguageResourceManager
import com.tormelin.component.systembar.SystemBar
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * 聊天页基类统一做三件关键事：
 * 1. 把 Activity 级别的语言资源切到当前聊天页选中的语言。
 * 2. 统一系统栏（状态栏 / 导航栏）的风格。
 * 3. 提供页面级 CoroutineScope，方便资源释放和协程管理。
 */
internal abstract class CustomServiceBaseActivity : AppCompatActivity(), CoroutineScope {

    /**
     * Caches the language-pack Resources and is cleared in onDestroy; if the wrap returns null,
     * the cache stays null and getResources tries again on each call.
     */
    private var wrappedResources: Resources? = null

    lateinit var systemBar: SystemBar

    /**
     * 页面级协程挂在这个 scope 上，页面销毁时统一取消。
     */
    val mainScope = MainScope()

    /**
     * Both bars always get dark text. The status bar defaults to white, while the navigation bar
     * color must be passed.
     */
    protected fun applySystemBarColors(
        statusBarColor: Int = Color.WHITE,
        navigationBarColor: Int
    ) {
        systemBar.apply {
            this.statusBarColor = statusBarColor
            this.navigationBarColor = navigationBarColor
            this.statusBarTextColorDark = true
            this.navigationBarTextColorDark = true
        }
    }

    /**
     * Keeps only the requested uiMode, such as night mode, and replaces everything else with the
     * base configuration plus the chat locale, so an override cannot drop the language chosen in
     * attachBaseContext.
     */
    final override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        if (overrideConfiguration != null) {
            val uiMode = overrideConfiguration.uiMode
            overrideConfiguration.setTo(baseContext.resources.configuration)
            overrideConfiguration.uiMode = uiMode
            overrideConfiguration.setLocale(ChatTimeUtils.locale())
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    /**
     * 这里做两层包装：
     * 1. `ChatTimeUtils.wrapContext(...)` 保证聊天页自己的语言上下文。
     * 2. `CDLanguageResourceManager.wrapActivityContext(...)` 保证宿主语言包覆盖结果能注入 Activity。
     */
    final override fun attachBaseContext(newBase: Context) {
        val configuredBase = ChatTimeUtils.wrapContext(newBase, ChatTimeUtils.locale())
        val languageWrappedBase = CDLanguageResourceManager.wrapActivityContext(configuredBase)
        // The outer wrapper gets the wrapped context's own configuration, so later overrides
        // applied to it are reset to the language-wrapped values.
        super.attachBaseContext(
            ConfigurationContextWrapper(
                languageWrappedBase,
                languageWrappedBase.resources.configuration,
                R.style.Theme_AppCompat_Empty
            )
        )
    }

    final override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext

    final override fun getResources(): Resources {
        // Activity.getResources 是取字符串/尺寸/颜色最常见的入口。
        // 这里单独接管一遍，确保拿到的是语言包覆盖后的 Resources，而不是默认系统 Resources。
        return (wrappedResources ?: CDLanguageResourceManager.wrapActivityResources(baseContext).also {
            wrappedResources = it
        }) ?: super.getResources()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        systemBar = SystemBar.build(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        wrappedResources = null
        // 页面级协程统一取消。
        mainScope.cancel()
    }

    final override fun onPause() {
        super.onPause()
        // 页面不可见时停止监听新消息。
        CDCustomService.stopListeningNewMessage()
    }

    override fun onResume() {
        super.onResume()
        // 回到前台后恢复监听新消息。
        CDCustomService.startListeningNewMessage()
    }
}

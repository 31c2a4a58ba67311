package com.tormelin.ereader.core.util

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Process
import androidx.core.content.pm.PackageInfoCompat
import com.tormelin.ereader.util.AppBizActivityLifecycleCallbacks
import java.util.Locale

object AppUtil {

    fun isMainProcess(context: Context): Boolean {
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            context.getSystemService(ActivityManager::class.java).runningAppProcesses
                ?.firstOrNull { it.pid == Process.myPid() }?.processName
        }
        return processName == null || processName == context.packageName
    }

    /**
     * The system's first locale, not the app's.
     */
    fun currentLocale(): Locale = android.content.res.Resources.getSystem().configuration.locales[0]

    /**
     * A context whose resources use locale.
     */
    fun applyLocale(context: Context, locale: Locale): Context {
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }

    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /**
     * Opens url in the app that handles it; false when none does.
     */
    fun tryOpenUrl(activity: Activity, url: String): Boolean =
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }.isSuccess

    fun openInBrowser(activity: Activity, url: String) {
        tryOpenUrl(activity, url)
    }

    fun getVersionCode(context: Context): CharSequence =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toString()

    /**
     * False once the activity is finishing or destroyed; name only tells the caller in logs.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isActivityValid(activity: Activity?, name: String): Boolean =
        activity != null && !activity.isFinishing && !activity.isDestroyed

    /**
     * True when the resumed activity is this one and its class is called name.
     */
    fun isTopActivity(activity: Activity, name: String): Boolean {
        val top = AppBizActivityLifecycleCallbacks.topActivity
        return top === activity && top.javaClass.simpleName == name
    }
}

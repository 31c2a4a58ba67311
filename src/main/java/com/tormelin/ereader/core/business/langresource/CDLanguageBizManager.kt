/*
 * Tracks which UI language the app uses and loads downloadable string and drawable resources for
 * it. A built-in language is picked once from the package name, and the current language id is
 * then restored from settings, falling back to that built-in id. Remote strings live as one JSON
 * file per language id under a shared directory. They are refreshed by downloading to a temporary
 * file and renaming it, then loaded with Gson into the resource manager. All remote work runs on
 * Dispatchers.IO and is skipped entirely when dynamic language resources are disabled.
 */
package com.tormelin.ereader.core.business.langresource

import android.content.Context

import com.tormelin.component.core.CDComponent
import com.tormelin.component.languageresource.CDLanguageResourceManager
import com.tormelin.ereader.core.business.CDApplication
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.business.SensorsDataHelper
import com.tormelin.ereader.core.business.http.ReaderHttpRequest
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.core.business.prefs.SettingsPreferencesHelper
import com.tormelin.ereader.core.util.AppUtil

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import dev.b3nedikt.restring.Restring

import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CDLanguageBizManager {

    /**
     * Stored in settings to mean that no language has been chosen yet; it is not present in any
     * lookup table below.
     */
    const val LANG_ID_UNKNOWN = -1
    const val LANG_ID_SIMPLIFIED_CHINESE = 1
    const val LANG_ID_TRADITIONAL_CHINESE = 2
    const val LANG_ID_ENGLISH = 3
    const val LANG_ID_SPANISH = 4
    const val LANG_ID_PORTUGUESE = 5
    const val LANG_ID_FRENCH = 6
    const val LANG_ID_RUSSIAN = 7
    const val LANG_ID_ITALIAN = 8
    const val LANG_ID_JAPANESE = 9
    const val LANG_ID_ARABIC = 10
    const val LANG_ID_INDONESIAN = 11
    const val LANG_ID_THAI = 12
    const val LANG_ID_VIETNAMESE = 13
    const val LANG_ID_KOREAN = 14
    const val LANG_ID_FILIPINO = 15
    const val LANG_ID_GERMAN = 16
    const val LANG_ID_HINDI = 17
    const val LANG_ID_BENGALI = 18

    val LANG_SIMPLIFIED_CHINESE: Locale = Locale.SIMPLIFIED_CHINESE
    val LANG_TRADITIONAL_CHINESE: Locale = Locale.TRADITIONAL_CHINESE
    val LANG_ENGLISH: Locale = Locale.ENGLISH
    val LANG_SPANISH: Locale = Locale("es")
    val LANG_PORTUGUESE: Locale = Locale("pt")
    val LANG_FRENCH: Locale = Locale.FRENCH
    val LANG_RUSSIAN: Locale = Locale("ru")
    val LANG_JAPANESE: Locale = Locale.JAPANESE
    val LANG_INDONESIAN: Locale = Locale("in")
    val LANG_THAI: Locale = Locale("th")
    val LANG_VIETNAMESE: Locale = Locale("vi")
    val LANG_KOREAN: Locale = Locale.KOREAN
    val LANG_FILIPINO: Locale = Locale("fil")
    val LANG_GERMAN: Locale = Locale.GERMAN
    val LANG_ITALIAN: Locale = Locale.ITALIAN
    val LANG_ARABIC: Locale = Locale("ar")
    val LANG_HINDI: Locale = Locale("hi")
    val LANG_BENGALI: Locale = Locale("bn")

    /**
     * Book-language ids use a separate number space from the LANG_ID values and map onto them only
     * through langIdByBookId.
     */
    const val BOOK_ID_ENGLISH = 322
    const val BOOK_ID_SPANISH = 375
    const val BOOK_ID_PORTUGUESE = 409
    const val BOOK_ID_FRENCH = 410
    const val BOOK_ID_GERMAN = 412
    const val BOOK_ID_ITALIAN = 413
    const val BOOK_ID_INDONESIAN = 414
    const val BOOK_ID_ARABIC = 415
    const val BOOK_ID_RUSSIAN = 418
    const val BOOK_ID_JAPANESE = 419
    const val BOOK_ID_THAI = 433
    const val BOOK_ID_VIETNAMESE = 435
    const val BOOK_ID_KOREAN = 436
    const val BOOK_ID_FILIPINO = 445
    const val BOOK_ID_HINDI = 447
    const val BOOK_ID_BENGALI = 448

    /**
     * Stays English until initBuiltInLang runs, and only that method changes it.
     */
    var builtInLangId: Int = LANG_ID_ENGLISH
        private set
    var builtInLocale: Locale = LANG_ENGLISH
        private set

    /**
     * Changed by initBuiltInLang, initCachedCurrentLangId and applyLangId; every remote load reads
     * it.
     */
    var currentLangId: Int = LANG_ID_ENGLISH
        private set
    /**
     * Holds all 18 LANG_ID values except LANG_ID_UNKNOWN, in the same order as supportedLocales,
     * and backs isSupportedLangId.
     */
    private val supportedLangIds = ArrayList<Int>().apply {
        add(LANG_ID_SIMPLIFIED_CHINESE)

        //繁体中文
        add(LANG_ID_TRADITIONAL_CHINESE)

        //英语
        add(LANG_ID_ENGLISH)

        //西班牙语
        add(LANG_ID_SPANISH)

        //葡萄牙语
        add(LANG_ID_PORTUGUESE)

        //法语
        add(LANG_ID_FRENCH)

        //俄语
        add(LANG_ID_RUSSIAN)

        //日语
        add(LANG_ID_JAPANESE)

        //印度尼西亚语
        add(LANG_ID_INDONESIAN)

        //泰语
        add(LANG_ID_THAI)

        //越南语
        add(LANG_ID_VIETNAMESE)

        //韩语
        add(LANG_ID_KOREAN)

        //菲律宾语
        add(LANG_ID_FILIPINO)

        //德语
        add(LANG_ID_GERMAN)

        //意大利语
        add(LANG_ID_ITALIAN)

        //阿拉伯语
        add(LANG_ID_ARABIC)

        //印地语
        add(LANG_ID_HINDI)

        //孟加拉语
        add(LANG_ID_BENGALI)
    }

    /**
     * Codes are in Android resource-qualifier form, so Chinese carries a region such as "zh-rCN",
     * while the other languages are bare language codes.
     */
    private val languageCodes = HashMap<Int, String>().apply {
        put(LANG_ID_SIMPLIFIED_CHINESE, "zh-rCN")
        put(LANG_ID_TRADITIONAL_CHINESE, "zh-rTW")
        put(LANG_ID_ENGLISH, "en")
        put(LANG_ID_SPANISH, "es")
        put(LANG_ID_PORTUGUESE, "pt")
        put(LANG_ID_FRENCH, "fr")
        put(LANG_ID_RUSSIAN, "ru")
        put(LANG_ID_JAPANESE, "ja")
        put(LANG_ID_INDONESIAN, "in")
        put(LANG_ID_THAI, "th")
        put(LANG_ID_VIETNAMESE, "vi")
        put(LANG_ID_KOREAN, "ko")
        put(LANG_ID_FILIPINO, "fil")
        put(LANG_ID_GERMAN, "de")
        put(LANG_ID_ITALIAN, "it")
        put(LANG_ID_ARABIC, "ar")
        put(LANG_ID_HINDI, "hi")
        put(LANG_ID_BENGALI, "bn")
    }

    //根据langid获取的locale
    private val localeById = HashMap<Int, Locale>().apply {
        put(LANG_ID_SIMPLIFIED_CHINESE, LANG_SIMPLIFIED_CHINESE)
        put(LANG_ID_TRADITIONAL_CHINESE, LANG_TRADITIONAL_CHINESE)
        put(LANG_ID_ENGLISH, LANG_ENGLISH)
        put(LANG_ID_SPANISH, LANG_SPANISH)
        put(LANG_ID_PORTUGUESE, LANG_PORTUGUESE)
        put(LANG_ID_FRENCH, LANG_FRENCH)
        put(LANG_ID_RUSSIAN, LANG_RUSSIAN)
        put(LANG_ID_JAPANESE, LANG_JAPANESE)
        put(LANG_ID_INDONESIAN, LANG_INDONESIAN)
        put(LANG_ID_THAI, LANG_THAI)
        put(LANG_ID_VIETNAMESE, LANG_VIETNAMESE)
        put(LANG_ID_KOREAN, LANG_KOREAN)
        put(LANG_ID_FILIPINO, LANG_FILIPINO)
        put(LANG_ID_GERMAN, LANG_GERMAN)
        put(LANG_ID_ITALIAN, LANG_ITALIAN)
        put(LANG_ID_ARABIC, LANG_ARABIC)
        put(LANG_ID_HINDI, LANG_HINDI)
        put(LANG_ID_BENGALI, LANG_BENGALI)
    }

    //根据bookLang id获取的langId
    private val langIdByBookId = HashMap<Int, Int>().apply {
        put(BOOK_ID_ENGLISH, LANG_ID_ENGLISH)
        put(BOOK_ID_SPANISH, LANG_ID_SPANISH)
        put(BOOK_ID_PORTUGUESE, LANG_ID_PORTUGUESE)
        put(BOOK_ID_FRENCH, LANG_ID_FRENCH)
        put(BOOK_ID_RUSSIAN, LANG_ID_RUSSIAN)
        put(BOOK_ID_JAPANESE, LANG_ID_JAPANESE)
        put(BOOK_ID_INDONESIAN, LANG_ID_INDONESIAN)
        put(BOOK_ID_THAI, LANG_ID_THAI)
        put(BOOK_ID_VIETNAMESE, LANG_ID_VIETNAMESE)
        put(BOOK_ID_KOREAN, LANG_ID_KOREAN)
        put(BOOK_ID_FILIPINO, LANG_ID_FILIPINO)
        put(BOOK_ID_GERMAN, LANG_ID_GERMAN)
        put(BOOK_ID_ITALIAN, LANG_ID_ITALIAN)
        put(BOOK_ID_ARABIC, LANG_ID_ARABIC)
        put(BOOK_ID_HINDI, LANG_ID_HINDI)
        put(BOOK_ID_BENGALI, LANG_ID_BENGALI)
    }

    //系统内置的语言的
    val supportedLocales: ArrayList<Locale> = arrayListOf(
        LANG_SIMPLIFIED_CHINESE,
        LANG_TRADITIONAL_CHINESE,
        LANG_ENGLISH,
        LANG_SPANISH,
        LANG_PORTUGUESE,
        LANG_FRENCH,
        LANG_RUSSIAN,
        LANG_JAPANESE,
        LANG_INDONESIAN,
        LANG_THAI,
        LANG_VIETNAMESE,
        LANG_KOREAN,
        LANG_FILIPINO,
        LANG_GERMAN,
        LANG_ITALIAN,
        LANG_ARABIC,
        LANG_HINDI,
        LANG_BENGALI
    )

    /**
     * 将语言字符串设置到内置的Locale上
     */
    fun applyLocaleStrings(targetLangId: Int, strMap: Map<String, String>) {
        // Clears the strings of whatever locale the Restring library currently uses, then installs
        // the map as the defaults for builtInLocale. The targetLangId argument is not read here.
        CDLanguageResourceManager.clearLocaleStrings(Restring.locale)
        CDLanguageResourceManager.setDefaultLocaleAndStrings(builtInLocale, strMap)
    }

    /**
     * Per-language files share one directory; for targetLangId 3 this gives
     * "<baseDirPath>/lang_resource/strings-3.json".
     */
    fun getStringsFilePath(targetLangId: Int) =
        "${getLangResourceDir()}/strings-$targetLangId.json"

    fun getResDirPath(targetLangId: Int) =
        "${getLangResourceDir()}/res-$targetLangId"

    fun getResChecksumPath(targetLangId: Int) =
        "${getLangResourceDir()}/res-checksum-$targetLangId"

    fun getLangResourceDir() = CDConfigs.baseDirPath + "/lang_resource"

    /**
     * 切换至新的语言Id
     */
    fun applyLangId(newLangId: Int): Boolean {
        // Updates memory, persisted settings and the component layer, then reports the change for
        // tracking. It never validates the id and always returns true.
        currentLangId = newLangId
        SettingsPreferencesHelper.currentLangId = newLangId
        CDComponent.setLangId(currentLangId)
        SensorsDataHelper.trackLanguageChange()
        return true
    }

    /**
     * 检查是否更新远程资源文件
     */
    suspend fun checkUpdateRemoteResource(targetLangId: Int): Boolean {
        // When dynamic resources are off this reports false, which tryChangeLanguageResource
        // treats as a failure and so reverts the language.
        if (!CDLanguageResourceManager.isUseDynamicLangResource()) {
            return false
        }

        return withContext(Dispatchers.IO) {
            checkUpdateRemoteTask(targetLangId)
        }
    }

    /**
     * Downloads the language's strings file; true when the server has it and the local copy is now
     * current, whether or not it changed.
     */
    private suspend fun checkUpdateRemoteTask(targetLangId: Int): Boolean {
        val stringsFile = File(getStringsFilePath(targetLangId))
        // Downloading beside the real file means a failed download leaves the existing strings
        // file untouched.
        val downloaded = File(stringsFile.path + ".new")
        val url = "${CDConfigs.getServerBaseUrl()}lang/strings-$targetLangId.json"
        if (!ReaderHttpRequest.downloadFileSafe(url, downloaded.path)) {
            return false
        }
        // The result depends only on the rename succeeding, so true does not mean the content
        // differed from the previous file.
        return downloaded.renameTo(stringsFile)
    }

    fun getLangIdFromBookLangId(bookLangId: Int): Int {
        // Only 16 book languages are mapped, with no Chinese entry. For example, 409 gives
        // LANG_ID_PORTUGUESE (5), while an unmapped id such as 1 falls back to the built-in
        // language.
        return langIdByBookId[bookLangId] ?: builtInLangId
    }

    /**
     * Falls back to builtInLocale when currentLangId is missing from the table, for example when
     * it is LANG_ID_UNKNOWN.
     */
    fun getLangIdTargetLocale() = localeById[currentLangId] ?: builtInLocale

    suspend fun getLangList(): RequestResult<LangListPage> = ReaderHttpRequest.httpExecute(langListRequest())

    /**
     * Ids without an entry, including LANG_ID_UNKNOWN, yield an empty string rather than null.
     */
    fun getLanguageCode(langId: Int) = languageCodes[langId] ?: ""

    /**
     * 初始化内置的语言
     */
    fun initBuiltInLang(context: Context) {
        // The package name alone decides the built-in language; any package not listed here gets
        // English.
        when (context.packageName) {
            //简体中文
            "com.tormelin.ereader3" -> {
                builtInLangId = LANG_ID_SIMPLIFIED_CHINESE
                builtInLocale = LANG_SIMPLIFIED_CHINESE
            }

            //繁体中文
            "com.tormelin.ereader3.tww" -> {
                val systemLocale = AppUtil.currentLocale()
                // Traditional Chinese is chosen unless the system locale is exactly zh-CN without
                // a Hant script. For example, zh-TW or en-US gives traditional, zh-CN gives
                // simplified, and a zh-CN locale with script Hant still gives traditional.
                if (systemLocale.script.equals("hant", ignoreCase = true) || (systemLocale.language != LANG_SIMPLIFIED_CHINESE.language || systemLocale.country != LANG_SIMPLIFIED_CHINESE.country)) {
                    builtInLangId = LANG_ID_TRADITIONAL_CHINESE
                    builtInLocale = LANG_TRADITIONAL_CHINESE
                } else {
                    builtInLangId = LANG_ID_SIMPLIFIED_CHINESE
                    builtInLocale = LANG_SIMPLIFIED_CHINESE
                }
            }

            //英语
            "com.tormelin.ereader3.en" -> {
                builtInLangId = LANG_ID_ENGLISH
                builtInLocale = LANG_ENGLISH
            }

            //西班牙语
            "com.tormelin.ereader3.es" -> {
                builtInLangId = LANG_ID_SPANISH
                builtInLocale = LANG_SPANISH
            }

            //葡萄牙语
            "com.tormelin.ereader3.pt" -> {
                builtInLangId = LANG_ID_PORTUGUESE
                builtInLocale = LANG_PORTUGUESE
            }

            //法语
            "com.tormelin.ereader3.fr" -> {
                builtInLangId = LANG_ID_FRENCH
                builtInLocale = LANG_FRENCH
            }

            //俄语
            "com.tormelin.ereader3.ru" -> {
                builtInLangId = LANG_ID_RUSSIAN
                builtInLocale = LANG_RUSSIAN
            }

            //日语
            "com.tormelin.ereader3.ja" -> {
                builtInLangId = LANG_ID_JAPANESE
                builtInLocale = LANG_JAPANESE
            }

            //印度尼西亚语
            "com.tormelin.ereader3.id" -> {
                builtInLangId = LANG_ID_INDONESIAN
                builtInLocale = LANG_INDONESIAN
            }

            //泰语
            "com.tormelin.ereader3.th" -> {
                builtInLangId = LANG_ID_THAI
                builtInLocale = LANG_THAI
            }

            else -> {
                builtInLangId = LANG_ID_ENGLISH
                builtInLocale = LANG_ENGLISH
            }

        }
        // Resets the current id to the built-in one; initCachedCurrentLangId is expected to run
        // afterwards to restore the user's stored choice.
        currentLangId = builtInLangId
    }

    /**
     * 初始化缓存中当前语言id
     */
    fun initCachedCurrentLangId() {
        var curLangId = SettingsPreferencesHelper.currentLangId
        // LANG_ID_UNKNOWN means nothing is stored yet. The first run falls back to the
        // built-in id and persists it. This reads builtInLangId, so initBuiltInLang must run
        // first.
        if (curLangId == LANG_ID_UNKNOWN) {
            curLangId = builtInLangId
            SettingsPreferencesHelper.currentLangId = curLangId
        }
        // A stored id is taken as it is, without checking it against supportedLangIds.
        currentLangId = curLangId
    }

    /**
     * Must run after the current language id is initialised, since it loads and refreshes
     * resources only for currentLangId.
     */
    suspend fun initRemoteResourceFile() {
        if (!CDLanguageResourceManager.isUseDynamicLangResource()) {
            return
        }
        withContext(Dispatchers.IO) {
            // 先使用本地存在的语言文件，然后在尝试更新语言文件
            useLocalRemoteResource(currentLangId)
            // The update check does not return until the network request finishes, so the app
            // already has the previously saved strings while it waits. A true result means a fresh
            // file is in place, so the strings are loaded again.
            val hasMightChanged = checkUpdateRemoteResource(currentLangId)
            if (hasMightChanged) {
                useLocalRemoteResource(currentLangId)
            }
        }
    }

    /**
     * Linear search over the 18 supported ids.
     */
    fun isSupportedLangId(langId: Int) = supportedLangIds.contains(langId)

    /**
     * Always applies the built-in locale, not the current language id. On any Throwable it returns
     * the original context unchanged.
     */
    fun setAppLanguage(context: Context): Context {
        return try {
            // AppUtil.applyLocale returns a new context, which becomes the result.
            AppUtil.applyLocale(context, builtInLocale)
        } catch (e: Throwable) {
            e.printStackTrace()
            context
        }
    }

    /**
     * 切换语言并加载对应的远程多语言文件
     */
    suspend fun tryChangeLanguageResource(targetLangId: Int): Boolean {
        return withContext(Dispatchers.IO) {
            // The previous id is captured before applyLangId overwrites it, so it can be restored
            // on failure.
            val curLangId = currentLangId
            var resultSuccess = false
            // This test always passes, because applyLangId returns true. Success therefore needs
            // both a completed download and a successful load of the new file.
            if (applyLangId(targetLangId)) {
                //多语言资源发生切换
                if (checkUpdateRemoteResource(targetLangId)) {
                    //使用本地资源
                    if (useLocalRemoteResource(targetLangId)) {
                        resultSuccess = true
                    }
                }
            }

            if (resultSuccess) {
                //文件加载完成
                val newContext =
                    CDLanguageResourceManager.wrapRestringContext(CDApplication.getAppContext())
                // The application-wide context is replaced only after the strings loaded, so later
                // lookups through it see the new language.
                CDApplication.setAppContext(newContext)
            } else {
                //恢复至旧的语言Id
                applyLangId(curLangId)
            }
            return@withContext resultSuccess
        }
    }

    /**
     * 使用本地已经下载好的远程资源文件
     */
    suspend fun useLocalRemoteResource(targetLangId: Int): Boolean {
        // Returns false without touching any resources when dynamic language resources are
        // disabled.
        if (!CDLanguageResourceManager.isUseDynamicLangResource()) {
            return false
        }

        return withContext(Dispatchers.IO) {
            var stringsLoaded = false
            val stringsFile = File(getStringsFilePath(targetLangId))
            // A missing file is not an error; the strings stay as they are and the method returns
            // false.
            if (stringsFile.exists()) {
                //多语言文件存在，则切换至该多语言文件
                var inputReader: InputStreamReader? = null
                try {
                    inputReader = InputStreamReader(FileInputStream(stringsFile))
                    val gson = Gson()
                    val type = object : TypeToken<HashMap<String, String>>() {}.type
                    // The file must be a flat JSON object of string keys to string values.
                    val strMapResult = gson.fromJson<HashMap<String, String>>(inputReader, type)
                    applyLocaleStrings(targetLangId, strMapResult)
                    stringsLoaded = true
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The file is deleted after any read, parse or apply failure, so the next
                    // update check downloads a fresh copy instead of failing on the same file
                    // again.
                    stringsFile.delete()
                } finally {
                    try {
                        // Closing errors are ignored because the strings have already been applied
                        // or the failure has already been handled.
                        inputReader?.close()
                    } catch (_: Exception) {
                    }
                }
            }

            // 重置清理Locale相关的内置资源缓存
            CDLanguageResourceManager.clearLocaleCDResource()

            // 切换使用本地的远程的语言文件
            if (stringsLoaded) {
                try {
                    // The drawable directory is registered only for a non-built-in language whose
                    // strings loaded and whose directory exists. Any exception here is ignored and
                    // does not change the result.
                    if (targetLangId != builtInLangId) {
                        // 增加远程的资源图片
                        val localeDrawableFilePath = getResDirPath(targetLangId)
                        if (File(localeDrawableFilePath).exists()) {
                            CDLanguageResourceManager.setLocaleDrawableFilePath(
                                CDApplication.getApplication(),
                                localeDrawableFilePath
                            )
                        }
                    }
                } catch (_: Exception) {
                }
            }
            // The result reports only whether the strings file was applied; drawables do not
            // affect it.
            return@withContext stringsLoaded
        }
    }
}

/*
 * Backs the main screen: each public load or check method starts a coroutine through launchOnIO,
 * reads a repository or preferences, and posts the outcome into one of the LiveData fields the
 * screen observes. Request results other than Success, and Success with a null value, are dropped,
 * so the matching LiveData keeps its previous value. Popup ads, the charge action and deep links
 * are reached through getters over private fields, while the other states are public fields.
 * Red-dot state depends on preference flags that the click handlers write, so a click must be
 * stored before the next check can hide that tip.
 */
package com.tormelin.ereader.viewmodel

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.StateSet

import androidx.core.graphics.toColorInt
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.architecture.MutableUnPeekLiveData
import com.tormelin.ereader.core.base.BaseViewModel
import com.tormelin.ereader.core.business.CDApplication
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.business.http.ReaderHttpRequest
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.core.business.user.User
import com.tormelin.ereader.core.business.user.UserManager
import com.tormelin.ereader.core.business.user.UserMyInfo
import com.tormelin.ereader.core.imageloader.CDImageLoader
import com.tormelin.ereader.core.util.CipherUtil
import com.tormelin.ereader.core.util.NotificationUtil
import com.tormelin.ereader.model.AppUpdateRule
import com.tormelin.ereader.model.DefaultDeepLinkInfo
import com.tormelin.ereader.model.LocalBottomTabItem
import com.tormelin.ereader.model.PopupAd
import com.tormelin.ereader.repository.ActivitiesManager
import com.tormelin.ereader.repository.AppCommonRepository
import com.tormelin.ereader.repository.UserRepository
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.sharedprefs.AppPreferencesHelper

import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipInputStream

import kotlinx.coroutines.delay

class MainActivityViewModel : BaseViewModel() {

    /**
     * Taken directly from UserManager, so it reflects the shared user state rather than anything
     * this view model loads.
     */
    val userLiveData: LiveData<User?> = UserManager.userObservable

    /**
     * A plain MutableLiveData re-delivers its last value to any new observer, which is why
     * removePopupAdObserver clears it.
     */
    private val popupAdLiveData = createPopupAdLiveData()
    private val chargeActionLiveData = createChargeActionLiveData()
    private val deepLinkLiveData = createDeepLinkLiveData()

    //弹窗广告
    fun getPopupAdLiveData() = popupAdLiveData

    //充值跳转
    fun getChargeActionLiveData() = chargeActionLiveData

    fun getDeepLinkLiveData() = deepLinkLiveData

    var chargeAction = ""

    /**
     * Only posted when at least one tab was built, so loadMainBottomTabInfo never sends an empty
     * list to observers.
     */
    val bottomTabItemsLiveData = MutableLiveData<ArrayList<LocalBottomTabItem>>()

    //notification permission tip
    val notificationTipLiveData = MutableUnPeekLiveData<Boolean?>()

    /**
     * 是否显示语言切换的红点
     */
    val changeLanguageTipLiveData = MutableLiveData<Boolean?>()

    /**
     * 我的页用户信息
     */
    val myInfoLiveData = MutableLiveData<UserMyInfo?>()

    //邀请好友红点
    val inviteFriendTipLiveData = MutableLiveData<Boolean?>()

    //app 更新
    val appUpdateRuleLiveData = MutableUnPeekLiveData<AppUpdateRule?>()

    fun removePopupAdObserver(observer: Observer<PopupAd?>) {
        getPopupAdLiveData().removeObserver(observer)
        // Clearing the value after removing the observer stops a later observer from getting the
        // same ad again; setValue requires the main thread, so this must be called from it.
        getPopupAdLiveData().value = null
    }

    fun requestReadBackgroundList() {
        launchOnIO(requestReadBackgroundListBlock())
    }

    fun loadPopupAd() {
        launchOnIO {
            // Waits 10,000 ms on a first-install run and 3,000 ms otherwise before making the
            // request.
            if (CDConfigs.isFirstInstallRun()) {
                delay(10000)
            } else {
                delay(3000)
            }
            // Only a Success with a non-null page leads to anything being posted.
            when (val requestResult = ActivitiesManager.activitiesRepository.getPopupAdPage()) {
                is RequestResult.Success -> {
                    requestResult.value?.let { page ->
                        //1. 是否被深链跳转替代
                        page.chargeNdaction?.let {
                            if (it.isNotBlank()) {
                                chargeActionLiveData.postValue(page.chargeNdaction)
                                return@launchOnIO
                            }
                        }

                        //2.展示广告弹窗
                        if (page.adList.isNullOrEmpty()) return@let
                        // The breaking label ends the forEach at the first ad that gets posted, so
                        // at most one ad per call reaches popupAdLiveData.
                        run breaking@{
                            page.adList.forEach {
                                if (it.type == 0) {
                                    // Type 0 ads are shown once: the shown check runs first, so
                                    // ads already shown are never downloaded, and an ad is marked
                                    // only after its image loaded. Example: for [type 0 already
                                    // shown, type 1 whose image fails, new type 0 whose image
                                    // loads], the third ad is posted.
                                    if (!ActivitiesManager.isAdShown(it.id) && downloadPopupImage(
                                            it.imgUrl
                                        )
                                    ) {
                                        ActivitiesManager.markAdShown(it.id)
                                        popupAdLiveData.postValue(it)
                                        return@breaking
                                    }
                                } else {
                                    // Non-zero types have no shown-once check and are posted every
                                    // time their image loads.
                                    if (downloadPopupImage(it.imgUrl)) {
                                        popupAdLiveData.postValue(it)
                                        return@breaking
                                    }
                                }
                            }
                        }
                    }
                }

                else -> {
                }
            }
        }
    }

    fun loadMyInfo() {
        launchOnIO {
            when (val result = UserRepository.getInstance().getMyInfo()) {
                is RequestResult.Success -> {
                    result.value?.let { value ->
                        //邀请好友入口
                        if (!value.inviteFriendsLink.isNullOrBlank()) {
                            val hasClickInviteFriend =
                                AppPreferencesHelper.userPrefs.getBoolean("hasClickInviteFriend", false)
                            value.showNewTip = !hasClickInviteFriend
                        }
                        // Posted even without an invite link, in which case showNewTip keeps the
                        // value from the response.
                        myInfoLiveData.postValue(value)
                    }
                }

                else -> {
                }
            }
        }
    }

    fun loadMainBottomTabInfo() {
        launchOnIO {
            when (val result = AppCommonRepository.getMainBottomTabPage()) {
                is RequestResult.Success -> {
                    result.value?.let { tabInfoPage ->
                        if (tabInfoPage.bottomTabInfoList.isNullOrEmpty()) {
                            // An empty or missing list returns without posting, so observers keep
                            // the previous tabs.
                            return@launchOnIO
                        }
                        val bottomTabItemRealInfoList = arrayListOf<LocalBottomTabItem>()
                        // The same pixel size is used for both normal and selected static icons;
                        // Lottie icons are not given a size here.
                        val normalIconSize =
                            CDApplication.appContext.resources.getDimensionPixelSize(R.dimen.main_bottom_tab_item_icon_normal_size)
                        tabInfoPage.bottomTabInfoList.forEach {
                            // A failure while building one tab, such as toColorInt throwing on a
                            // malformed color string, drops only that tab; the others are still
                            // built.
                            try {
                                val normalIcon =
                                    if (it.normalIconIsDynamic) loadDynamicIcon(it.normalIcon) else loadStaticIcon(
                                        it.normalIcon, normalIconSize
                                    )
                                val selectedIcon =
                                    if (it.selectedIconIsDynamic) loadDynamicIcon(it.selectedIcon) else loadStaticIcon(
                                        it.selectedIcon, normalIconSize
                                    )
                                // ColorStateList takes the first matching state set, so WILD_CARD
                                // must come last; otherwise it would shadow the selected entry.
                                val colorStateList = ColorStateList(
                                    arrayOf(
                                        intArrayOf(android.R.attr.state_selected),
                                        StateSet.WILD_CARD
                                    ),
                                    intArrayOf(
                                        it.titleSelectedColor.toColorInt(),
                                        it.titleDefaultColor.toColorInt(),
                                    )
                                )
                                bottomTabItemRealInfoList.add(
                                    LocalBottomTabItem(
                                        it.type,
                                        it.title,
                                        colorStateList,
                                        normalIcon,
                                        selectedIcon
                                    )
                                )
                            } catch (e: Exception) {
                            }
                        }
                        if (bottomTabItemRealInfoList.isNotEmpty()) {
                            bottomTabItemsLiveData.postValue(bottomTabItemRealInfoList)
                        }
                    }
                }

                else -> {
                }
            }
        }
    }

    /**
     * Passes the same size for width and height, so the icon is requested square.
     */
    private suspend fun loadStaticIcon(url: String, size: Int) =
        CDImageLoader.loadDrawable(CDApplication.appContext, url, sizeWidth = size, sizeHeight = size)

    //动态图标：下载 Lottie 压缩包并解析
    private suspend fun loadDynamicIcon(url: String): Drawable? {
        // The encoded name serves both as the zip file name and as the Lottie cache key, so one
        // url always maps to one file and one composition.
        val nameCipher = CipherUtil.encodeFileName(url)
        val localZip = getMainBottomTabDir() + nameCipher + ".zip"
        // Returns null when the download fails; a zip that cannot be parsed gives a result with a
        // null value, which also yields null.
        return if (ReaderHttpRequest.downloadFileSafe(url, localZip)) {
            LottieCompositionFactory.fromZipStreamSync(
                ZipInputStream(FileInputStream(File(localZip))),
                nameCipher
            ).value?.let { LottieDrawable().apply { setComposition(it) } }
        } else {
            null
        }
    }

    fun getDefaultDeepLink(isFirst: Boolean) {
        launchOnIO(defaultDeepLinkBlock(isFirst, this))
    }

    /**
     * 只有今日需要检查更新或没有检查过更新才发起请求
     */
    fun checkAppUpdate() {
        launchOnIO {
            val lastCheckUpdateTime =
                AppPreferencesHelper.notificationPrefs.getString("lastCheckUpdateTime", "")
            // The date uses the default locale and time zone, so "today" follows the device clock.
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val todayStr = sdf.format(Date())
            if (todayStr == lastCheckUpdateTime) {
                return@launchOnIO
            }
            when (val result = ActivitiesManager.activitiesRepository.getAppUpdateRule()) {
                is RequestResult.Success -> {
                    result.value?.let { update ->
                        AppPreferencesHelper.notificationPrefs.putString("lastCheckUpdateTime", todayStr)
                        appUpdateRuleLiveData.postValue(update)
                    }
                }

                else -> {
                }
            }
        }
    }

    suspend fun downloadPopupImage(url: String): Boolean {
        // Only a non-null result counts as downloaded; loadPopupAd uses this to skip ads whose
        // images cannot be fetched.
        val result = CDImageLoader.loadImage(CDApplication.appContext, url, saveCache = true)
        return result != null
    }

    fun checkNotificationReminder() {
        launchOnIO {
            val lastNotificationPermissionTime =
                AppPreferencesHelper.notificationPrefs.getLong("lastNotificationPermissionTime", -1)
            // -1 means no timestamp is stored yet: the first call only records the current time
            // and never posts a tip.
            if (lastNotificationPermissionTime == -1L) {
                AppPreferencesHelper.notificationPrefs.putLong("lastNotificationPermissionTime", System.currentTimeMillis())
            } else {
                val timeDiff = System.currentTimeMillis() - lastNotificationPermissionTime
                // 30 days is 2,592,000,000 ms, which is larger than the Int maximum; the final
                // 1000L makes the multiplication Long.
                if (timeDiff >= 30 * 24 * 60 * 60 * 1000L) {
                    // The timestamp is reset once 30 days have passed, even when notifications are
                    // already enabled, so the next check comes 30 days later either way.
                    AppPreferencesHelper.notificationPrefs.putLong(
                        "lastNotificationPermissionTime",
                        System.currentTimeMillis()
                    )
                    if (!NotificationUtil.areNotificationsEnabled(CDApplication.appContext)) {
                        notificationTipLiveData.postValue(true)
                    }
                }
            }
        }
    }

    fun checkChangeLanguageTip() {
        launchOnIO {
            // Nothing is posted when there is no user or showChangeLanguage is not 1, so the red
            // dot keeps its previous state.
            UserManager.user?.let { user ->
                if (user.showChangeLanguage == 1) {
                    val hasClickChangeLanguage =
                        AppPreferencesHelper.userPrefs.getBoolean("userCenterHasClickChangeLanguage", false)
                    changeLanguageTipLiveData.postValue(!hasClickChangeLanguage)
                }
            }
        }
    }

    fun onChangeLanguageTipClick() {
        launchOnIO {
            // The flag is stored before false is posted, so a later checkChangeLanguageTip reads
            // it and keeps the dot hidden.
            AppPreferencesHelper.userPrefs.putBoolean("userCenterHasClickChangeLanguage", true)
            changeLanguageTipLiveData.postValue(false)
        }
    }

    fun onChangeInviteFriendClick() {
        launchOnIO {
            AppPreferencesHelper.userPrefs.putBoolean("hasClickInviteFriend", true)
            inviteFriendTipLiveData.postValue(false)
        }
    }

    fun getMainBottomTabDir(): String {
        // The trailing slash is required because loadDynamicIcon appends the file name directly.
        return AppBizDataManager.getBizDataDir() + "/mainBottomTab/"
    }

    companion object {
        private fun createPopupAdLiveData() = MutableLiveData<PopupAd?>()

        /**
         * The charge action and deep link use MutableUnPeekLiveData, while the popup ad uses plain
         * MutableLiveData.
         */
        private fun createChargeActionLiveData() = MutableUnPeekLiveData<String?>()

        private fun createDeepLinkLiveData() = MutableUnPeekLiveData<DefaultDeepLinkInfo?>()
    }
}

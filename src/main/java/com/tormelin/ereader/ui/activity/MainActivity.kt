/*
 * Builds the main screen: a bottom tab bar made from the view model's tab list, and in
 * mainContentView the selected tab's page. That page is a BookstoreFragment, a BookshelfTabPage
 * view or a Me page built by hand. doOnCreated registers the LiveData observers, then starts the
 * loads whose results feed them. selectTab is the one place the pages switch, and refreshMeTab
 * keeps the Me tab's red dot and page in step with the tip and info values. The KEY_SELECT_TAB
 * extra, read on creation and in onNewIntent, picks which tab opens.
 */
package com.tormelin.ereader.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.updatePadding
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import coil3.load
import coil3.size.Size
import com.google.android.ump.FormError
import com.tormelin.component.customservice.CDCustomService
import com.tormelin.component.languageresource.CDLanguageResourceManager
import com.tormelin.app.ereader.R
import com.tormelin.ereader.ads.GoogleUMPManager
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.ereader.appupdate.google.CDAppUpdateListener
import com.tormelin.ereader.appupdate.google.CDAppUpdateManager
import com.tormelin.ereader.appupdate.google.CDAppUpdateType
import com.tormelin.ereader.appupdate.google.CDAppUpdateUserSelectType
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.core.business.langresource.CDLanguageBizManager
import com.tormelin.ereader.core.business.serverconfig.ServerConfigManager
import com.tormelin.ereader.core.util.AppUtil
import com.tormelin.ereader.model.AppUpdateRule
import com.tormelin.ereader.model.LocalBottomTabItem
import com.tormelin.ereader.model.PopupAd
import com.tormelin.ereader.repository.PayBizManager
import com.tormelin.ereader.ui.fragment.BookstoreFragment
import com.tormelin.ereader.util.NdActionUtil
import com.tormelin.ereader.viewmodel.MainActivityViewModel
import kotlinx.coroutines.launch

/**
 * The launcher: the bottom tabs the server names, above them the selected tab's page.
 */
class MainActivity : BaseBizActivity(), CDAppUpdateListener, GoogleUMPManager.OnConsentGatheringCompleteListener {

    private lateinit var viewModel: MainActivityViewModel
    private lateinit var bottomTabBar: LinearLayout
    private lateinit var mainContentView: FrameLayout
    /**
     * Kept for the screen's lifetime: startAppUpdate starts through it, onUpdateDownloaded
     * installs through it and onDestroy releases it.
     */
    private val appUpdateManager = CDAppUpdateManager()
    /**
     * The Me page currently in mainContentView; null while another tab is selected.
     */
    private var mePage: View? = null
    /**
     * Built at the first selectTab, whose removeView reads its view, and reused after that.
     */
    private val bookshelfPage by lazy { BookshelfTabPage(this) }

    /**
     * Held in a field so that the same instance can be handed to removePopupAdObserver once an ad
     * is shown.
     */
    private val popupAdObserver = Observer<PopupAd?> { ad -> ad?.let { showPopupAd(it) } }

    override fun getLayoutResId() = R.layout.activity_main

    /** The screen's resources serve the chosen language's downloaded strings. */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CDLanguageResourceManager.wrapActivityContext(newBase))
    }

    override fun doOnCreated(savedInstanceState: Bundle?) {
        val rootView = findViewById<View>(R.id.rootView)
        bottomTabBar = findViewById(R.id.mainBottomTabBar)
        mainContentView = findViewById(R.id.mainContentView)
        // Pads the root by the system bar insets so the content and tab bar sit between the status
        // and navigation bars.
        rootView.doOnApplyWindowInsets { insets, _, _ ->
            rootView.updatePadding(top = insets.systemWindowInsetTop, bottom = insets.systemWindowInsetBottom)
        }

        viewModel = ViewModelProvider(this)[MainActivityViewModel::class.java]
        viewModel.bottomTabItemsLiveData.observe(this) { showBottomTabs(it) }
        viewModel.getPopupAdLiveData().observe(this, popupAdObserver)
        viewModel.getChargeActionLiveData().observe(this) { NdActionUtil.openAction(this, it) }
        viewModel.getDeepLinkLiveData().observe(this) { NdActionUtil.openAction(this, it?.deepLink) }
        viewModel.appUpdateRuleLiveData.observe(this) { rule -> rule?.let { startAppUpdate(it) } }
        viewModel.myInfoLiveData.observe(this) { refreshMeTab() }
        viewModel.changeLanguageTipLiveData.observe(this) { refreshMeTab() }
        viewModel.inviteFriendTipLiveData.observe(this) { refreshMeTab() }
        viewModel.notificationTipLiveData.observe(this) {
            if (it == true) Toast.makeText(this, R.string.notification_tip, Toast.LENGTH_LONG).show()
        }

        // The config refresh runs in its own coroutine; the view-model calls below do not wait for
        // it.
        launch { ServerConfigManager.refreshServerConfig() }
        GoogleUMPManager.requestConsentInfo(this)
        GoogleUMPManager.gatherConsentIfNeeded(this, this)
        viewModel.loadMainBottomTabInfo()
        viewModel.loadPopupAd()
        viewModel.getDefaultDeepLink(CDConfigs.isFirstInstallRun())
        viewModel.checkAppUpdate()
        viewModel.loadMyInfo()
        viewModel.checkChangeLanguageTip()
        viewModel.checkNotificationReminder()
        viewModel.requestReadBackgroundList()
    }

    private fun showBottomTabs(items: List<LocalBottomTabItem>) {
        // Rebuilds the bar from scratch each time the tab list arrives. Afterwards the tab whose
        // type equals the KEY_SELECT_TAB extra is selected, or else the first one. Without the
        // extra the lookup is for 0, so a list of types 1, 2 and 4 opens on its first tab, and an
        // empty list selects nothing.
        bottomTabBar.removeAllViews()
        items.forEach { item ->
            val icon = StateListDrawable().apply {
                item.selectedIcon?.let { addState(intArrayOf(android.R.attr.state_selected), it) }
                item.normalIcon?.let { addState(intArrayOf(), it) }
            }
            // A width of 0 with weight 1 gives each tab an equal share of the bar.
            bottomTabBar.addView(TextView(this).apply {
                text = item.title
                // The tab's type is its tag: selectTab, refreshMeTab and the KEY_SELECT_TAB
                // lookups all find tabs by it.
                tag = item.type
                gravity = Gravity.CENTER
                setTextColor(item.titleColor)
                setCompoundDrawablesRelativeWithIntrinsicBounds(null, icon, null, null)
                setOnClickListener { selectTab(this) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        (bottomTabBar.findViewWithTag<View>(intent.getIntExtra(KEY_SELECT_TAB, 0)) ?: bottomTabBar.getChildAt(0))?.let { selectTab(it) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the new extra the one that a later showBottomTabs or recreate reads. An
        // unknown tab type leaves the current tab selected.
        setIntent(intent)
        bottomTabBar.findViewWithTag<View>(intent.getIntExtra(KEY_SELECT_TAB, 0))?.let { selectTab(it) }
    }

    private fun selectTab(tab: View) {
        for (i in 0 until bottomTabBar.childCount) {
            bottomTabBar.getChildAt(i).isSelected = bottomTabBar.getChildAt(i) === tab
        }
        // The Bookstore fragment is hidden rather than removed on other tabs, so it keeps its
        // state across switches.
        showBookstore(tab.tag == TAB_TYPE_BOOKSTORE)
        // Opening the Me tab while the invite tip shows reports that to the view model.
        if (tab.tag == TAB_TYPE_ME && showInviteFriendTip()) viewModel.onChangeInviteFriendClick()
        // removeView does nothing when the view is not a child. The bookshelf page is therefore
        // taken off and put back only for the Bookshelf tab, and it loads again on each such
        // selection.
        mainContentView.removeView(bookshelfPage.view)
        if (tab.tag == TAB_TYPE_BOOKSHELF) mainContentView.addView(bookshelfPage.view.also { bookshelfPage.load() })
        refreshMeTab()
    }

    /**
     * The Bookstore tab's page: BookstoreFragment in mainContentView, made when first shown, then
     * shown or hidden as the tabs switch.
     */
    private fun showBookstore(show: Boolean) {
        val bookstore = supportFragmentManager.findFragmentByTag(TAG_BOOKSTORE)
        // With no fragment yet and nothing to show, this skips, so the fragment is only made when
        // the Bookstore tab is first shown.
        if (bookstore == null && !show) return
        // commitNow applies the add at once, so the next findFragmentByTag sees the fragment and a
        // quick second call cannot add another.
        supportFragmentManager.beginTransaction().apply {
            if (bookstore == null) add(R.id.mainContentView, BookstoreFragment.newInstance(), TAG_BOOKSTORE)
            else if (show) show(bookstore) else hide(bookstore)
        }.commitNow()
    }

    /**
     * True only when my info flags a new tip and the invite tip value is not false; a null tip
     * value counts as showing.
     */
    private fun showInviteFriendTip() =
        viewModel.myInfoLiveData.value?.showNewTip == true && viewModel.inviteFriendTipLiveData.value != false

    /**
     * The Me tab carries a red dot while a tip is new; its page shows my info.
     */
    private fun refreshMeTab() {
        // Nothing to do until the tabs include a Me tab.
        val meTab = bottomTabBar.findViewWithTag<TextView>(TAB_TYPE_ME) ?: return
        // The dot suffix is stripped first so repeated calls do not stack dots: "Me ●" becomes
        // "Me" before the dot is added back or left off.
        val title = meTab.text.toString().removeSuffix(RED_DOT)
        meTab.text = withRedDot(title, viewModel.changeLanguageTipLiveData.value == true || showInviteFriendTip())
        // The page is rebuilt on every refresh so it reflects the current info and tip values, and
        // it exists only while the Me tab is selected.
        mePage?.let { mainContentView.removeView(it) }
        mePage = if (meTab.isSelected) buildMePage().also { mainContentView.addView(it) } else null
    }

    private fun withRedDot(title: String, dot: Boolean): CharSequence = if (dot) SpannableString(title + RED_DOT).apply {
        // Only the suffix is red: for a title of length 2 the text has length 4, and the span
        // covers indices 2 to 4.
        setSpan(ForegroundColorSpan(Color.RED), title.length, length, 0)
    } else title

    private fun buildMePage() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(48, 48, 48, 48)
        // Adds one text row, which is clickable only when onClick is given.
        fun row(text: CharSequence, onClick: (() -> Unit)? = null) = addView(TextView(context).apply {
            this.text = text
            textSize = 17f
            setPadding(0, 24, 0, 24)
            onClick?.let { setOnClickListener { it() } }
        })
        // The coins row and invite row appear only once my info has loaded, and the invite row
        // only with a non-blank link.
        viewModel.myInfoLiveData.value?.let { info ->
            row(getString(R.string.my_info_coins, info.coins, info.bonus))
            if (!info.inviteFriendsLink.isNullOrBlank()) {
                row(getString(R.string.invite_friends)) { NdActionUtil.openAction(this@MainActivity, info.inviteFriendsLink) }
            }
        }
        row(getString(R.string.recharge_shop_title)) { PayBizManager.openRechargeShop(this@MainActivity, PAGE_SOURCE_ME) }
        row(getString(R.string.customer_service)) { CDCustomService.startMessageList(this@MainActivity) }
        row(getString(R.string.about_us)) { AboutActivity.start(this@MainActivity) }
        // Read when the page is built; the click clears the tip only if it was showing then.
        val languageTip = viewModel.changeLanguageTipLiveData.value == true
        row(withRedDot(getString(R.string.language), languageTip)) {
            if (languageTip) viewModel.onChangeLanguageTipClick()
            showLanguageList()
        }
    }

    /** Lists the server's languages, the current one checked; a choice switches the app to it. */
    private fun showLanguageList() = launch {
        // A failed request or a missing list returns without any dialog.
        val langs = (CDLanguageBizManager.getLangList() as? RequestResult.Success)?.value?.langList ?: return@launch
        // The checked index is -1 when the current language is not in the list, and then no item
        // is checked.
        AlertDialog.Builder(this@MainActivity, R.style.AlertDialogTheme)
            .setTitle(R.string.language)
            .setSingleChoiceItems(
                langs.map { it.langName }.toTypedArray(),
                langs.indexOfFirst { it.langId == CDLanguageBizManager.currentLangId },
            ) { dialog, which ->
                dialog.dismiss()
                changeLanguage(langs[which].langId)
            }
            .show()
    }

    /** Loads the language's strings, then shows this screen again on its Me tab in them. */
    private fun changeLanguage(langId: Int) = launch {
        // On success the intent is marked for the Me tab, so the rebuilt screen, whose
        // attachBaseContext wraps the new language, opens where the user was. On failure the
        // screen stays as is.
        if (CDLanguageBizManager.tryChangeLanguageResource(langId)) {
            intent.putExtra(KEY_SELECT_TAB, TAB_TYPE_ME)
            recreate()
        } else {
            Toast.makeText(this@MainActivity, R.string.language_load_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showPopupAd(ad: PopupAd) {
        // Hands the observer to the view model for removal before the dialog opens.
        viewModel.removePopupAdObserver(popupAdObserver)
        val imageView = ImageView(this).apply {
            adjustViewBounds = true
            // The dialog lays its view out at height 0 until it has content: load at the image's own size.
            load(ad.imgUrl) { size(Size.ORIGINAL) }
        }
        AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setView(imageView)
            .setPositiveButton(R.string.close, null)
            .show()
    }

    private fun startAppUpdate(rule: AppUpdateRule) {
        // Goes on only when the rule's version code is above the installed one, e.g. 120 against
        // 118. A forced rule asks for an immediate update, and any other for a flexible one.
        if (rule.versionCode <= AppUtil.getVersionCode(this).toString().toLong()) return
        val type = if (rule.forceUpdate) CDAppUpdateType.IMMEDIATE else CDAppUpdateType.FLEXIBLE
        appUpdateManager.startUpdate(this, type, this)
    }

    override fun onUpdateDownloaded() = appUpdateManager.installUpdate()

    // Without the Play Store (or without a newer build there) nothing is available: nothing to show.
    override fun onUpdateAvailabilityChecked(updateAvailable: Boolean) = Unit

    override fun onUpdateFailed() = Unit

    override fun onUpdateCancelled() = Unit

    override fun onUserSelect(select: CDAppUpdateUserSelectType) = Unit

    override fun onUpdateError(exception: Exception) = Unit

    // Ads read GoogleUMPManager.canRequestAds when they load: nothing to do here.
    override fun onConsentGatheringComplete(canLoadAd: Boolean, error: FormError?) = Unit

    override fun onDestroy() {
        appUpdateManager.release()
        super.onDestroy()
    }

    companion object {
        /** The bottom tab types the server gives the Bookstore, Bookshelf and Me tabs. */
        const val TAB_TYPE_BOOKSTORE = 1
        const val TAB_TYPE_BOOKSHELF = 2
        const val TAB_TYPE_ME = 4

        private const val TAG_BOOKSTORE = "bookstore"

        /** The type of the tab to select when the screen is (re)opened. */
        private const val KEY_SELECT_TAB = "selectTab"

        /**
         * Appended to the Me tab title; refreshMeTab strips it by this exact suffix.
         */
        private const val RED_DOT = " ●"

        private const val PAGE_SOURCE_ME = "me"

        /**
         * Opens the main screen, bringing back the one already in the task.
         */
        fun start(context: Context) {
            // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing instance and
            // hands it the intent through onNewIntent instead of creating another.
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }

        /** Opens the main screen, as start does, on its Bookshelf tab. */
        fun navigateToBookshelf(context: Context) {
            // The extra reaches an existing instance through onNewIntent, or a new one through
            // showBottomTabs.
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra(KEY_SELECT_TAB, TAB_TYPE_BOOKSHELF)
            )
        }
    }
}

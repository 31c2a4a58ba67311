/*
 * Runs the bookstore screen: a pager of channel tabs built from server tabs, with a top bar that
 * switches between a white normal style and a coloured special style, a bonus entry and a
 * recent-read banner that hides itself. After doOnViewCreated binds the views and subscribes in
 * observeViewModel, tab data flows from tabsLiveData through setTabs and setupPagers into
 * tabItems, which both indicator adapters and the pager adapter share. onResume and onPause drive
 * pageVisible, which gates toolbar restyling and the bonus animation; onPageShown also calls
 * loadData. The toolbar style is recomputed from the current tab and from the colour reported
 * through statusBarColorListener, so setupPagers must have filled tabItems before a special style
 * can apply.
 */
package com.tormelin.ereader.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.tormelin.app.ereader.R
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.component.widgets.lottie.AutoLottieAnimationView
import com.tormelin.ereader.base.BaseBizFragment
import com.tormelin.ereader.core.business.serverconfig.ServerConfigManager
import com.tormelin.ereader.core.business.user.User
import com.tormelin.ereader.core.business.user.UserManager
import com.tormelin.ereader.core.imageloader.loadImage
import com.tormelin.ereader.core.widget.RoundCornerImageView
import com.tormelin.ereader.model.BookstoreServerTab
import com.tormelin.ereader.model.LocalBookstoreTabItem
import com.tormelin.ereader.model.LocalRecentReadInfo
import com.tormelin.ereader.model.ReadIntentionData
import com.tormelin.ereader.sharedprefs.AppPreferencesHelper
import com.tormelin.ereader.ui.activity.ReadBookActivity
import com.tormelin.ereader.ui.activity.SearchActivity
import com.tormelin.ereader.ui.adapter.BookstorePagerAdapter
import com.tormelin.ereader.ui.adapter.BookstoreViewPagerIndicatorAdapter
import com.tormelin.ereader.util.AppBizUtils
import com.tormelin.ereader.util.NdActionUtil
import com.tormelin.ereader.viewmodel.BookstoreViewModel
import com.tormelin.ereader.widget.NoScrollableViewPager
import com.jeremyliao.liveeventbus.LiveEventBus
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator

/**
 * Listens to its own views' clicks and to the pager's page changes, passing the latter on to the
 * indicator.
 */
class BookstoreFragment : BaseBizFragment(), View.OnClickListener, ViewPager.OnPageChangeListener {
    companion object {
        fun newInstance(): BookstoreFragment {
            return BookstoreFragment()
        }
    }

    private var bookstoreRootView: LinearLayout? = null
    private var topBarContainer: LinearLayout? = null
    private var viewPager: NoScrollableViewPager? = null
    private var recentReadGroupView: LinearLayout? = null
    private var toolbar: LinearLayout? = null
    private var bonusContainer: FrameLayout? = null
    private var viewPagerIndicator: MagicIndicator? = null

    // 最近阅读
    private var recentReadBookCover: RoundCornerImageView? = null
    private var recentReadBookName: TextView? = null
    private var recentReadBookChapter: TextView? = null
    private var recentReadCloseBtn: ImageView? = null

    // 书城搜索栏
    private var searchIconView: ImageView? = null
    private var searchHintView: TextView? = null

    // 福利
    private var bonusTipView: View? = null // 福利tip
    private var bonusHintView: TextView? = null // 福利提示文本
    private var bonusView: AutoLottieAnimationView? = null // 福利动画

    private val tabItems = ArrayList<LocalBookstoreTabItem>()
    private var dataRequested = false // 是否请求数据
    private var pagerAdapter: BookstorePagerAdapter? = null
    private var commonNavigator: CommonNavigator? = null
    private var scrollView: HorizontalScrollView? = null
    private var titleContainer: LinearLayout? = null

    /**
     * Created lazily, so the view model is first fetched when observeViewModel or initTabs touches
     * it in doOnViewCreated.
     */
    private val viewModel: BookstoreViewModel by lazy { getViewModel(BookstoreViewModel::class.java) }
    private var recentReadInfo: LocalRecentReadInfo? = null // 最近阅读信息

    /**
     * Set true in onPageShown and false in onPageHidden; while false, updateToolbarStyle does
     * nothing and refreshBonus never starts the animation.
     */
    private var pageVisible: Boolean = false
    private var customToolbarEnabled = false
    /**
     * Handed to BookstorePagerAdapter; enabling stores the given colour for applySpecialToolbar,
     * while disabling resets it to white and makes updateToolbarStyle fall back to the normal
     * style.
     */
    private val statusBarColorListener = object  : OnCustomStatusBarColorListener{
        override fun onStatusBarColorChanged(
            enable: Boolean,
            colorInt: Int
        ) {
            customToolbarEnabled = enable
            if (enable) {
                toolbarColor = colorInt
            } else {
                toolbarColor = Color.WHITE
        }
            updateToolbarStyle()
        }
    }

    /**
     * 导航标题点击事件
     */
    private val tabItemClickListener = object : BookstoreViewPagerIndicatorAdapter.OnTabItemClickListener {
        // Switches without the slide animation; onPageSelected still fires and restyles the
        // toolbar.
        override fun onTabItemClick(view: View?, position: Int) {
            viewPager!!.setCurrentItem(position, false)
        }
    }


    /**
     * Both adapters start with empty lists and are rebuilt over tabItems in setupPagers;
     * applyNormalToolbar installs this one and applySpecialToolbar the other.
     */
    private var normalAdapter = BookstoreViewPagerIndicatorAdapter(true, ArrayList()) // 深色模式
    private var specialAdapter = BookstoreViewPagerIndicatorAdapter(false, ArrayList())  // 浅色模式

    /**
     * Background of topBarContainer in the special style, kept up to date by
     * statusBarColorListener.
     */
    var toolbarColor = Color.WHITE

    override fun getLayoutResId(): Int {
        return R.layout.fragment_bookstore
    }

    override fun doOnViewCreated(rootView: View, savedInstanceState: Bundle?) {
        bookstoreRootView = rootView.findViewById(R.id.bookstoreRootView)
        topBarContainer = rootView.findViewById(R.id.topBarContainer)
        viewPager = rootView.findViewById(R.id.viewPager)
        recentReadGroupView = rootView.findViewById(R.id.recentReadGroupView)
        toolbar = rootView.findViewById(R.id.toolbar)
        bonusContainer = rootView.findViewById(R.id.bonusContainer)
        viewPagerIndicator = rootView.findViewById(R.id.viewPagerIndicator)
        bonusHintView = rootView.findViewById(R.id.bonusHintView)
        recentReadBookCover = rootView.findViewById(R.id.recentReadBookCoverView)
        recentReadCloseBtn = rootView.findViewById(R.id.recentReadCloseBtn)
        searchHintView = rootView.findViewById(R.id.searchHintView)
        searchIconView = rootView.findViewById(R.id.searchIconView)
        bonusView = rootView.findViewById(R.id.bonusView)
        bonusTipView = rootView.findViewById(R.id.bonusTipView)
        recentReadBookName = rootView.findViewById(R.id.recentReadBookNameView)
        recentReadBookChapter = rootView.findViewById(R.id.recentReadBookChapterView)
        // The whole search bar acts as one button; onClick opens search for it.
        toolbar!!.setOnClickListener(this)
        commonNavigator = CommonNavigator(rootView.context)
        // Caches the indicator's inner scroll view and title row once the navigator has built its
        // layout; a failed lookup leaves them null, which CommonNavigatorScrollListener tolerates
        // by doing nothing.
        commonNavigator!!.setOnInitListener {
            try {
                scrollView = viewPagerIndicator!!.findViewById(R.id.scroll_view)
                titleContainer = viewPagerIndicator!!.findViewById(R.id.title_container)
            } catch (_: Throwable) {
            }
        }
        commonNavigator!!.setOnScrollListener(CommonNavigatorScrollListener())
        // Without adjust mode the titles keep their own widths and can overflow, which is why the
        // title row is scrolled by hand.
        commonNavigator!!.setAdjustMode(false)
        bonusView!!.setOnClickListener(this)
        recentReadGroupView!!.setOnClickListener(this)
        recentReadCloseBtn!!.setOnClickListener(this)

        // Keeps one page on each side of the current one alive.
        viewPager!!.offscreenPageLimit = 1
        viewPager!!.addOnPageChangeListener(this)
        // 顶部栏留出状态栏高度
        topBarContainer!!.doOnApplyWindowInsets { insets, _, _ ->
            topBarContainer!!.setPadding(0, insets.systemWindowInsetTop, 0, 0)
        }

        observeViewModel()
        viewModel.initTabs()

        // With no user the default page counts as 1.
        val defaultPage = UserManager.user?.defaultPage ?: 1
        // For any default page other than 2, dataRequested is set here, so later calls to loadData
        // return at once and never call loadTabs.
        if (defaultPage != 2) {
            dataRequested = true
        }
        refreshBonus()
    }

    private fun observeViewModel() {
        // Each tab list delivered rebuilds tabs, adapters and the toolbar through
        // handleTabsLoaded.
        viewModel.tabsLiveData().observe(viewLifecycleOwner, Observer { serverTabList ->
            handleTabsLoaded(serverTabList)
        })

        UserManager.userObservable.observe(
            viewLifecycleOwner,
            Observer { user: User? ->
                if (user == null) {
                    // A null user is ignored, so the bonus keeps its last state.
                    return@Observer
                }
                refreshBonus()
            })

        viewModel.recentReadLiveData().observe(viewLifecycleOwner, Observer {
            showRecentRead(it)
        })

        // Any post on this channel, whatever its payload, refreshes the user data in the view
        // model.
        LiveEventBus.get<Any?>("userChanged").observe(viewLifecycleOwner, Observer<Any?> {
            viewModel.refreshUserData()
        })

        LiveEventBus.get<Any?>("bookstoreRealtimeRefresh").observe(viewLifecycleOwner, Observer<Any?> {
            // Before the tabs have loaded there is no page: no selected channel either.
            if (pagerAdapter?.isCurrentChannelSelected != true) {
                viewModel.refreshRealtime()
            }
        })
    }

    /**
     * 触发 tab 请求
     */
    private fun loadData() {
        // Guards against repeated requests: onPageShown calls this on every resume, but loadTabs
        // runs at most once per view.
        if (dataRequested) {
            return
        }
        dataRequested = true
        viewModel.loadTabs()
    }

    private fun handleTabsLoaded(serverTabList: ArrayList<BookstoreServerTab>) {
        setTabs(serverTabList) // 设置导航信息
        setupPagers() //导航和内容
        updateToolbarStyle()
    }

    /**
     * 整理出tabs数据
     */
    private fun setTabs(serverTabList: ArrayList<BookstoreServerTab>) {
        // Rebuilding from scratch keeps each item's index equal to its position in the pager; for
        // three server tabs the items get 0, 1 and 2.
        tabItems.clear()
        for (serverTab in serverTabList) {
            // Channel types 2 and 3 count as special; the negated flag is stored in the item for
            // each tab.
            val isSpecial = serverTab.channelType == 2 || serverTab.channelType == 3
            tabItems.add(
                    LocalBookstoreTabItem(
                        tabItems.size,
                            serverTab.channelType,
                            !isSpecial,
                            serverTab.title,
                            serverTab.id,
                            serverTab.extData
                    )
            )
        }
    }

    private fun setupPagers() {
        normalAdapter = BookstoreViewPagerIndicatorAdapter(true, tabItems)
        normalAdapter.setOnTabItemClickListener(tabItemClickListener)
        specialAdapter = BookstoreViewPagerIndicatorAdapter(false, tabItems)
        specialAdapter.setOnTabItemClickListener(tabItemClickListener)
        // The navigator starts on the special adapter. updateToolbarStyle swaps in the matching
        // adapter once the pagers are set up, on the next show and on each page change.
        commonNavigator!!.setAdapter(specialAdapter)
        pagerAdapter = BookstorePagerAdapter(
                tabItems,
                viewModel.schemeId,
                statusBarColorListener,
                childFragmentManager)
        // ViewPager fires no page-selected callback for its first item, so the indicator is told
        // the current page by hand; failures are swallowed.
        viewPagerIndicator!!.navigator = commonNavigator
        viewPager!!.adapter = pagerAdapter
        try {
            viewPagerIndicator!!.onPageSelected(viewPager!!.currentItem)
        } catch (_: Throwable) {
        }
    }

    /**
     * Out-of-range indices fall back to the first tab: with three tabs, 5 or -1 both select index
     * 0. Any exception from the pager, such as before the view exists, is swallowed.
     */
    fun selectTab(targetIndex: Int) {
        var index = targetIndex
        if (targetIndex < 0 || targetIndex >= tabItems.size) {
            index = 0
        }
        try {
            viewPager!!.currentItem = index
        } catch (_: Exception) {
        }
    }

    private fun refreshBonus() {
        // Without a user nothing is changed.
        val user = UserManager.user ?: return
        // The bonus needs both the welfare switch and a non-empty action, since the bonus click
        // opens that action.
        if (!user.bookstoreWelfareShow || user.bonusLinkConfig.bookstoreActionBonus.isNullOrEmpty()) {
            bonusContainer!!.visibility = View.GONE
            bonusView!!.cancelAnimation()
            bonusHintView!!.visibility = View.GONE
            return
        }

        bonusContainer!!.visibility = View.VISIBLE
        // Plays only while the page is shown, not already playing and the user has not signed in;
        // otherwise the current animation state is left as it is.
        if (pageVisible && !bonusView!!.isAnimating && !user.hasSignIn) {
            bonusView!!.playAnimation()
        }

        // 小红点显示与隐藏
        if (user.bookstoreWelfareRedPoint) {
            bonusTipView!!.visibility = View.VISIBLE
        } else {
            bonusTipView!!.visibility = View.GONE
        }
        // 文本显示与隐藏
        if (AppPreferencesHelper.prefs().getBoolean("bookstoreToolbarClicked", false)) {
            bonusHintView!!.visibility = View.GONE
            return
        }
        if (user.bookstoreWelfareTitle.isNullOrEmpty()) {
            bonusHintView!!.visibility = View.GONE
        } else {
            bonusHintView!!.visibility = View.VISIBLE
            bonusHintView!!.text = user.bookstoreWelfareTitle
        }
    }

    /**
     * Posted by showRecentRead to dismiss the banner after the configured delay.
     */
    private val hideRecentReadRunnable = Runnable {
        hideRecentRead()
    }

    private fun hideRecentRead() {
        // Drops any pending timed hide so a manual hide cannot be followed by a stale one.
        getMainHandler().removeCallbacks(hideRecentReadRunnable)
        // Only a real change of visibility posts false, so repeated hides post nothing extra.
        if (recentReadGroupView!!.visibility != View.GONE) {
            recentReadGroupView!!.visibility = View.GONE
            LiveEventBus.get<Boolean>("bookstoreRecentReadVisible")
                .post(false)
        }
    }

    /**
     * Removes the pending hide so it cannot fire against a destroyed view, and detaches the
     * navigator listeners that reach back into this fragment.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        topBarContainer!!.removeOnApplyWindowInsetsListener()
        getMainHandler().removeCallbacks(hideRecentReadRunnable)
        commonNavigator!!.setOnScrollListener(null)
        commonNavigator!!.setOnInitListener(null)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    /**
     * The indicator is not bound to the pager itself, so each pager callback is forwarded to it.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        viewPagerIndicator!!.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        viewPagerIndicator!!.onPageSelected(position)
        // Each new page may need the other toolbar style.
        updateToolbarStyle()
    }

    override fun onPageScrollStateChanged(state: Int) {
        viewPagerIndicator!!.onPageScrollStateChanged(state)
    }

    override fun onPause() {
        super.onPause()
        onPageHidden()
    }

    override fun onResume() {
        super.onResume()
        // Errors while showing the page are printed and reported rather than crashing the resume.
        try {
            onPageShown()
        } catch (e: Throwable) {
            e.printStackTrace()
            AppBizUtils.reportError(e)
        }
    }


    private fun onPageShown() {
        pageVisible = true
        // A transparent status bar lets topBarContainer's background, drawn behind the inset
        // padding, show as the status bar colour.
        mSystemBar.setStatusBarColor(Color.TRANSPARENT)

        updateToolbarStyle()

        // Unlike refreshBonus this reads the user's sign-in as nullable, so with no user the
        // animation stays off.
        if (bonusContainer!!.visibility == View.VISIBLE && !bonusView!!.isAnimating && UserManager.user?.hasSignIn == false) {
            bonusView!!.playAnimation()
        }

        loadData()
    }

    private fun onPageHidden() {
        pageVisible = false
        // The animation is stopped only when the bonus is shown, and the recent-read banner is
        // always dismissed when leaving the page.
        if (bonusContainer!!.visibility == View.VISIBLE) {
            bonusView!!.cancelAnimation()
        }
        hideRecentRead()
    }

    /**
     * 根据当前 tab 切换顶部栏样式
     */
    private fun updateToolbarStyle() {
        if (!pageVisible) {
            return
        }
        // Before tabs arrive the list is empty, getOrNull returns null and the normal style is
        // used.
        val tabItem = tabItems.getOrNull(viewPager!!.currentItem)
        if (tabItem == null) {
            applyNormalToolbar()
            return
        }
        // Special style needs both a custom colour reported by statusBarColorListener and the
        // current tab's customToolBar flag; either one alone gives the normal style.
        if (customToolbarEnabled && tabItem.customToolBar) {
            applySpecialToolbar()
        } else {
            applyNormalToolbar()
        }
    }

    private fun applyNormalToolbar() {
        // Dark status bar text, which reads on the white background set next.
        mSystemBar.setStatusBarTextColorDark(true)
        topBarContainer!!.setBackgroundResource(R.color.white)
        toolbar!!.setBackgroundResource(R.drawable.bookstore_toolbar_normal_bg)
        searchHintView!!.setTextColor(resources.getColor(R.color.bookstore_toolbar_normal_search_hint_text_color))
        searchIconView!!.setImageResource(R.drawable.bookstore_toolbar_search_dark_icon)
        // Swapping adapters gives the tab titles the style that matches the toolbar.
        commonNavigator!!.setAdapter(normalAdapter)
    }

    private fun applySpecialToolbar() {
        // Light status bar text to go over the coloured background.
        mSystemBar.setStatusBarTextColorDark(false)
        topBarContainer!!.setBackgroundColor(toolbarColor)
        toolbar!!.setBackgroundResource(R.drawable.bookstore_toolbar_special_bg)
        searchHintView!!.setTextColor(resources.getColor(R.color.bookstore_toolbar_special_search_hint_text_color))
        searchIconView!!.setImageResource(R.drawable.bookstore_toolbar_search_light_icon)
        commonNavigator!!.setAdapter(specialAdapter)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbar -> {
                SearchActivity.startSearch(context, from = "BookStore")
            }
            R.id.bonusView -> {
                // Tapping while the hint shows stores the flag that refreshBonus checks, hiding
                // the hint on later refreshes too.
                if (bonusHintView!!.visibility == View.VISIBLE) {
                    AppPreferencesHelper.prefs().putBoolean("bookstoreToolbarClicked", true)
                    bonusHintView!!.visibility = View.GONE
                }
                // With no user or no action configured an empty string is passed on.
                NdActionUtil.openAction(activity, UserManager.user?.bonusLinkConfig?.bookstoreActionBonus ?: "")
            }

            R.id.recentReadGroupView -> {
                // Opens the reader at the saved chapter and page only when a book id is present;
                // the banner is hidden either way.
                if (recentReadInfo != null && !recentReadInfo!!.bookId.isNullOrBlank()) {
                    ReadBookActivity.startReadBook(
                        context,
                        ReadIntentionData(
                            recentReadInfo!!.bookId,
                            recentReadInfo!!.bookName,
                            recentReadInfo!!.chapterIndex,
                            recentReadInfo!!.pageIndex
                        ),
                        fromRecentRead = true
                    )
                }
                hideRecentRead()
            }

            R.id.recentReadCloseBtn -> {
                hideRecentRead()
            }
        }
    }

    private fun showRecentRead(recentReadInfo: LocalRecentReadInfo?) {
        this.recentReadInfo = recentReadInfo
        // Read as seconds: a value of 5 schedules the hide after 5 * 1000 = 5000 ms. Zero or less
        // turns the banner off altogether.
        val dismissTime = ServerConfigManager.serverConfig.bookstoreRecentReadDismissTime
        // The banner needs a book id, book name and chapter name; missing info hides it but is
        // still stored in recentReadInfo.
        if (dismissTime <= 0 || recentReadInfo == null ||
            recentReadInfo.bookId.isNullOrBlank() || recentReadInfo.bookName.isNullOrBlank() || recentReadInfo.chapterName.isNullOrBlank()
        ) {
            hideRecentRead()
            return
        }
        recentReadBookCover!!.loadImage(recentReadInfo.bookCoverUrl, R.drawable.default_book_cover_icon)
        recentReadBookName!!.text = recentReadInfo.bookName
        recentReadBookChapter!!.text = recentReadInfo.chapterName
        // The timer starts only when the banner goes from hidden to shown, so later updates while
        // it shows change its text without extending the delay.
        if (recentReadGroupView!!.visibility != View.VISIBLE) {
            recentReadGroupView!!.visibility = View.VISIBLE
            getMainHandler().removeCallbacks(hideRecentReadRunnable)
            getMainHandler().postDelayed(hideRecentReadRunnable, dismissTime * 1000L)
        }
        // Posted on every successful show, even when the banner was already visible.
        LiveEventBus.get<Boolean>("bookstoreRecentReadVisible").post(true)
    }

    /**
     * One main-thread handler for this fragment, so removeCallbacks finds what postDelayed queued.
     */
    private val mainLooperHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    fun getMainHandler(): Handler {
        return this.mainLooperHandler
    }


    /**
     * Keeps the tab the pager is on in sight: the navigator hands over the pager's scrolling, and
     * the row of titles scrolls so that the title under way is in its middle.
     */
    private inner class CommonNavigatorScrollListener : CommonNavigator.OnScrollListener {
        override fun onScroll(position: Int, positionOffset: Float) {
            // Before the navigator's init listener has run there is no title row and nothing
            // scrolls.
            val container = titleContainer ?: return
            val current = container.getChildAt(position) ?: return
            // On the last tab there is no next title, so it is centred without interpolation.
            val next = container.getChildAt(position + 1) ?: current
            val from = current.left + current.width / 2f
            val to = next.left + next.width / 2f
            // Centres the point between the two titles: current at left 0 width 100 gives 50, next
            // at left 100 width 120 gives 160, offset 0.5 gives 105, and a 200-wide scroll view
            // scrolls to 105 - 100 = 5.
            scrollView?.let { it.scrollTo((from + (to - from) * positionOffset - it.width / 2f).toInt(), 0) }
        }
    }

    /**
     * Implemented by statusBarColorListener, which passes whether a custom colour is in use and
     * that colour.
     */
    interface OnCustomStatusBarColorListener {
        fun onStatusBarColorChanged(enable: Boolean, colorInt: Int)
    }
}

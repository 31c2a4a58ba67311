package com.tormelin.ereader.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.tormelin.app.ereader.R
import com.tormelin.component.widgets.dialog.SimpleProgressDialog
import com.tormelin.component.widgets.lottie.AutoLottieAnimationView
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.core.business.serverconfig.ServerConfigManager
import com.tormelin.ereader.core.util.DisplayUtil
import com.tormelin.ereader.core.util.ToastUtil
import com.tormelin.ereader.core.widget.throttleClick
import com.tormelin.ereader.model.BookBasicInfo
import com.tormelin.ereader.model.LocalBulkBuyAllInfo
import com.tormelin.ereader.model.LocalNdActionExtraParams
import com.tormelin.ereader.readerengine.animation.PageAnimation
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.tormelin.ereader.readerengine.page.PageView
import com.tormelin.ereader.readerengine.page.additionalpage.AdditionalViewContainer
import com.tormelin.ereader.readerengine.popupwindow.ReadAdjustMarginPopView
import com.tormelin.ereader.readerengine.popupwindow.ReadBottomPopView
import com.tormelin.ereader.readerengine.popupwindow.ReadLongPressPopView
import com.tormelin.ereader.readerengine.popupwindow.ReadSettingsPopView
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.ui.fragment.BulkBuyDialogFragment
import com.tormelin.ereader.ui.fragment.FixedPriceDialogFragment
import com.tormelin.ereader.ui.widget.ReadPageTargetedCountDownView
import com.tormelin.ereader.util.NdActionUtil
import com.tormelin.ereader.web.CDWebViewActivity

class ReadBookActivity : BaseBizActivity(), View.OnTouchListener,
    View.OnClickListener, BulkBuyDialogFragment.OnBulkBuyDialogFragmentListener,
    FixedPriceDialogFragment.FixedPriceDialogFragmentListener {
    private lateinit var barInfo: TextView
    private lateinit var bottomContainer: ConstraintLayout
    private lateinit var bottomBarLayout2: LinearLayout

    private lateinit var iconLeft: ImageView
    private lateinit var iconSubscribe2: ImageView

    private lateinit var iconSetting: ImageView
    private lateinit var iconBookDetail: ImageView
    private lateinit var backBtn: ImageView

    /**
     * 动图框
     */
    private lateinit var pointSquare: AutoLottieAnimationView
    private lateinit var adjustMarginPopView: ReadAdjustMarginPopView
    /**
     * More设置框
     */
    private lateinit var settingsPopView: ReadSettingsPopView
    /**
     * 底部框
     */
    private lateinit var bottomPopView: ReadBottomPopView
    /**
     * 蒙层
     */
    private lateinit var maskView: View
    /**
     * Center 框
     */
    private lateinit var centerContainer: FrameLayout
    private lateinit var overlayContainer: FrameLayout
    private lateinit var contentContainer: FrameLayout
    private lateinit var additionalViewContainer: AdditionalViewContainer
    /**
     * 倒计时
     */
    private lateinit var countDownView: ReadPageTargetedCountDownView
    private lateinit var pageView: PageView

    /**
     * 长按弹框
     */
    private lateinit var longPressPopView: ReadLongPressPopView
    /**
     * 左侧指示
     */
    private lateinit var cursorLeftView: ImageView
    private lateinit var cursorRightView: ImageView

    private var bulkBuyAllInfo: LocalBulkBuyAllInfo? = null
    private var autoBuyPending: Boolean = false
    private var bookName = ""
    private var currentIndex = 0

    private lateinit var bookInfo: ReadPageBookInfo

    private lateinit var loadingDialog: SimpleProgressDialog
    private var bookBasicInfo: BookBasicInfo? = null

    private lateinit var progressDialog: SimpleProgressDialog

    private var appLangIdChanged = false

    /**
     * Every lateinit view and bookInfo must be assigned before this runs; reading one that is not
     * throws UninitializedPropertyAccessException.
     */
    private fun setupViews() {
        // The hardware layer is set only when the view is not already hardware accelerated; an
        // accelerated view keeps its layer type.
        if (!pageView.isHardwareAccelerated) {
            pageView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
        // android.R.id.content is the activity's root content frame.
        contentContainer = findViewById(android.R.id.content)
        loadingDialog = SimpleProgressDialog(this)
        progressDialog = SimpleProgressDialog(this).apply {
            setStatusText(text = resources.getString(R.string.wait_for_purchase))
            // Not cancelable, so the back key cannot dismiss the dialog while a purchase is
            // pending.
            setCancelable(false)
        }
        backBtn.setOnClickListener { view -> onCloseClick(view) }
        bottomBarLayout2.setOnClickListener { view -> onBulkBuyClick(view) }
        iconSubscribe2.setOnClickListener { view -> onSubscribeClick(view) }
        iconSetting.setOnClickListener { view -> onMenuShow(view) }
        iconBookDetail.setOnClickListener { view -> onBookDetailClick(view) }
        pointSquare.throttleClick { view -> onPointSquareClick(view) }
        updatePointSquareAnimation(isAnimationEnable = false)
        countDownView.throttleClick { view -> onSpecialTaskClick(view) }
        getFadeOutAnimation().setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                reloadBook()
                // The title margin and the discount flag are set only when the menu is not yet
                // visible, so replaying the animation while it is already shown changes neither.
                if (!getMenuVisible()) {
                    val params =
                        getTitleView().layoutParams as ViewGroup.MarginLayoutParams
                    // Example with a 1080 px page container, a bottom bar ending at 1000 px, a 48
                    // px back icon and 3 dp = 9 px: 1080 - 1000 - 24 - 9 = 47 px of right margin
                    // for the title.
                    val offset = getPageContainer().right
                        .minus(getBottomBar().right)
                        .minus(getBackIcon().width / 2)
                        .minus(DisplayUtil.dp2px(this@ReadBookActivity, 3f))
                    params.rightMargin = offset
                    getTitleView().layoutParams = params
                    setDiscountShown(true)
                }
                setMenuVisible2(true)
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            // The mask gets its click handler only once the show animation ends, so taps on the
            // mask during the animation do nothing.
            override fun onAnimationEnd(animation: Animation) {
                getMaskView().setOnClickListener { view ->
                    updateTaskView()
                }
            }
        })
        getAnimation().setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // Removing the mask handler first means a tap during the hide animation cannot
                // call updateTaskView a second time.
                getMaskView().setOnClickListener(null)
                reloadBook()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            // reloadBook runs at both start and end of the hide, and the menu is marked hidden
            // only after the animation finishes.
            override fun onAnimationEnd(animation: Animation) {
                onAutoRefresh()
                reloadBook()
                setMenuVisible2(false)
            }
        })
        getSlideUpInAnimation().setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                reloadBook()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                getMaskView().setOnClickListener { view ->
                    updateTaskView()
                }
            }
        })
        // Same pattern as the fade pair: the slide-up show adds the mask handler at its end, and
        // this slide-down hide removes it at its start.
        getSlideDownOutAnimation().setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                getMaskView().setOnClickListener(null)
                reloadBook()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                onAutoRefresh()
                reloadBook()
            }
        })
        bottomPopView.setListener(object : ReadBottomPopView.Callback {
            override fun onCatalogClick() {
                updateTaskView()
                ChapterListActivity.startChapterList(
                    context = this@ReadBookActivity,
                    bookId = getBookId(),
                    bookName = getBookInfo()?.bookName ?: "",
                    authorName = getBookInfo()?.authorName ?: "",
                    authorImageUrl = getBookInfo()?.imgUrl ?: "",
                    initChapterId = getChapterId(),
                    isInBookshelf = true,
                    hideForbidden = true
                )
            }

            override fun onForwardChapterClick() {
                updateReadPage(false)
                getPageLoader()?.onForwardChapterClick()
            }

            override fun onAddToBookshelfClick() {
                // An empty book id or a book already on the shelf returns early, so the same book
                // is never added twice.
                if (getBookId().isEmpty()) return
                if (AppBizDataManager.isInBookshelf(bookId = getBookId())) return
                AppBizDataManager
                    .addToBookshelf(bookId = getBookId(), lastReadChapterId = getLastReadChapterId())
            }

            override fun onPageSelected(pageNum: Int) {
                updateReadPage(false)
                getPageLoader()?.onPageSelected(pageNum = pageNum)
            }

            override fun onDayNightThemeClick() {
                resetContent()
                updateReadPage(false)
                getPageLoader()?.onDismissSettings()
            }

            override fun onMenuRemoveAdClick() {
                val removeAdInfo = getReadBookInfo().menuRemoveAdInfo
                if (removeAdInfo.isValid()) {
                    NdActionUtil.openAction(this@ReadBookActivity, getReadBookInfo().menuRemoveAdInfo.removeAdUrl,
                        LocalNdActionExtraParams(page=
                            398767, bookId=getBookId(), fromMenu=true))
                }
            }

            override fun onPreviousChapterClick() {
                updateReadPage(false)
                getPageLoader()?.onPreviousChapterClick()
            }

            override fun onNextChapterClick() {
                // Skips when either page dimension is -1, so the loader never receives a -1 width
                // or height.
                if (getPageWidth() == -1 || getPageHeight() == -1) return
                getPageLoader()?.onNextChapterClick(
                    pageWidth = getPageWidth(), pageHeight = getPageHeight()
                )
            }

            // The delay is the hide animation's duration plus 100 ms; a 300 ms animation gives 400
            // ms.
            override fun onReadSettingsClick() {
                updateTaskView()
                // Show the settings panel once the menu has finished animating out
                getHandler().postDelayed({ showBottomMenu() },
                    (getAnimation().duration + 100)
                )
            }

            override fun onBackToPreviousPageClick() {
                bottomPopView.setChapterName(chapterName = getPageFrom())
            }

            fun showBottomMenu() {
                // Both views are made visible before the animation starts, because an animation
                // started on an invisible view is not drawn.
                getBottomContainer().visibility = View.VISIBLE
                getSettingsPopView().visibility = View.VISIBLE
                val animation = getAnimation2()
                getSettingsPopView().startAnimation(animation)
            }
        })
        bottomPopView.setReadPageBookInfo(readPageBookInfo = bookInfo)
        settingsPopView.setListener(this, object : ReadSettingsPopView.Callback {
            override fun onDismissSettings() {
                updateReadPage(false)
                getPageLoader()?.onDismissSettings()
            }

            override fun onPageModeChanged() {
                updateReadPage(false)
                // The stored page mode from the read control is mapped to a PageAnimation mode
                // before being passed on.
                getPageLoader()?.onPageModeChanged(
                    PageAnimation.Mode.getPageMode(getReadBookControl().pageMode())
                )
            }

            override fun onThemeChanged() {
                resetContent()
                updateReadPage(false)
                getPageLoader()?.onDismissSettings()
            }

            override fun onReadingStyleChanged() {
                updateTaskView()
                refreshPageState()
            }

            override fun onSettingChanged() {
                updateReadPage(false)
                getPageLoader()?.onSettingChanged()
            }

            override fun onOpenBackgroundShop() {
                // The web view opens only when the configured URL is non-null and not blank.
                ServerConfigManager.getServerConfig().readBackgroundShopUrl?.let {
                    if (it.isNotBlank()) {
                        CDWebViewActivity.startWebView(
                            context = this@ReadBookActivity,
                            url = it,
                            from = 398766
                        )
                    }
                }
            }
        })
        adjustMarginPopView.setListener(object : ReadAdjustMarginPopView.Callback {
            override fun onAdjustMarginStart() {
                updateReadPage(false)
                getPageLoader()?.onAdjustMarginStart()
            }

            override fun onAdjustMarginEnd() {
                updateReadPage(false)
                getPageLoader()?.onSettingChanged()
            }
        })
        // Both selection handles send their touches to this activity's onTouch.
        cursorRightView.setOnTouchListener(this)
        cursorLeftView.setOnTouchListener(this)
        longPressPopView.setListener(object : ReadLongPressPopView.OnBtnClickListener {
            override fun onCopyClick() {
                // The selection UI is hidden and cleared only after the clip is set; if any step
                // throws, the rest are skipped without notice and the selection stays on screen.
                try {
                    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).run {
                        setPrimaryClip(
                            ClipData.newPlainText(null, pageView.getSelectStr())
                        )
                        ToastUtil.showToast(packageContext = this@ReadBookActivity, textId = R.string.selected_text_has_copied_to_clipboard)
                        getCatalogIcon().visibility = View.INVISIBLE
                        getRechargeIcon().visibility = View.INVISIBLE
                        getLongPressPopView().visibility = View.INVISIBLE
                        pageView.clearSelect()
                    }

                } catch (e: Exception) {
                }
            }
        })

        // Hidden at start; showBottomMenu makes it visible when the settings panel opens.
        bottomContainer.visibility = View.INVISIBLE

        iconLeft.setOnClickListener(this)
        barInfo.setOnClickListener(this)
        updateBottomTaskView()
        // GONE rather than INVISIBLE, so the overlay takes no layout space until shown.
        overlayContainer.visibility = View.GONE
        updateThemeViews()
    }

}

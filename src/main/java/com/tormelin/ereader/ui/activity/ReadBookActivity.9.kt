package com.tormelin.ereader.ui.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.tormelin.app.ereader.R
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.core.business.CDApplication
import com.tormelin.ereader.core.imageloader.loadImage
import com.tormelin.ereader.model.ReadingPushTask
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.tormelin.ereader.readerengine.page.APageLoader
import com.tormelin.ereader.readerengine.page.additionalpage.AdditionalTxtLineView
import com.tormelin.ereader.readerengine.page.additionalpage.AdditionalViewContainer
import com.tormelin.ereader.readerengine.popupwindow.ReadBottomPopView
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.ui.fragment.BulkBuyDialogFragment
import com.tormelin.ereader.ui.fragment.FixedPriceDialogFragment

class ReadBookActivity : BaseBizActivity(),
    View.OnTouchListener,
    View.OnClickListener,
    BulkBuyDialogFragment.OnBulkBuyDialogFragmentListener,
    FixedPriceDialogFragment.FixedPriceDialogFragmentListener {

    companion object {
        /**
         * Read once, when the companion is first used, so CDApplication must already exist by
         * then.
         */
        val footerAdHeight = CDApplication.getInstance().resources.getDimensionPixelSize(R.dimen.read_book_footer_ad_height)
    }

    lateinit var readBottomTaskDescView: TextView
    lateinit var chapterTitleView: TextView
    lateinit var backButton: ImageView //图标
    lateinit var bottomTextView: TextView
    lateinit var bottomBarLayout: ConstraintLayout
    lateinit var bottomPopView: ReadBottomPopView

    lateinit var additionalViewContainer: AdditionalViewContainer

    var readingPushTask: ReadingPushTask? = null
    var isAdShowing = false

    var pageLoader: APageLoader? = null
    var closeRechargeBuyNow = false //关闭充值购买入口

    var bookId: String = ""
    var bookName: String = ""

    lateinit var bookInfo: ReadPageBookInfo

    /**
     * 书籍阅读类
     */
    lateinit var readBookControl: ReadBookControl

    fun updateChapterEndViews() {

        val list = ArrayList<AdditionalTxtLineView>(0)
        pageLoader?.currentPage()?.run {
            // Each block yields the view only when both the line and its view are non-null;
            // otherwise null and nothing is added.
            val bundleView = rechargeCoinsBundleLine()?.run {
                bundleView()?.run {
                    rechargeCoinsBundleLine()?.bundleView()
                }
            }
            // Add order sets the order passed to setViews: bundle, coin item, SVIP, recommend,
            // text link, ad flag, ad, remove-ad, pay hint.
            bundleView?.let {
                list.add(it)
            }

            val coinsView = rechargeCoinItemLine()?.run {
                itemView()?.run {
                    rechargeCoinItemLine()?.itemView()
                }
            }
            coinsView?.let {
                list.add(it)
            }

            val svipView = rechargeSvipLine()?.run {
                svipView()?.run {
                    rechargeSvipLine()?.svipView()
                }
            }
            svipView?.let {
                list.add(it)
            }

            val recommendView = bookRecommendLine()?.run {
                recommendView()?.run {
                    bookRecommendLine()?.recommendView()
                }
            }
            recommendView?.let {
                list.add(it)
            }

            val textLinkView = textLinkRecommendLine()?.run {
                textLinkView()?.run {
                    textLinkRecommendLine()?.textLinkView()
                }
            }
            textLinkView?.let {
                list.add(it)
            }


            val flagView = adFlagLine()?.run {
                flagView()?.run {
                    adFlagLine()?.flagView()
                }
            }
            flagView?.let {
                list.add(it)
            }

            val adView = adLine()?.run {
                adView()?.run {
                    adLine()?.adView()
                }
            }
            adView?.let {
                list.add(it)
            }

            val removeAdView = removeAdLine()?.run {
                removeAdView()?.run {
                    removeAdLine()?.removeAdView()
                }
            }
            removeAdView?.let {
                list.add(it)
            }

            val payHintView = payHintLine()?.run {
                payHintView()?.run {
                    payHintLine()?.payHintView()
                }
            }
            payHintView?.let {
                list.add(it)
            }
        }
        // No end-of-chapter views: hide the container but keep its layout space (INVISIBLE, not
        // GONE), and drop stale children. Visibility is only written when it differs.
        if (list.isEmpty()) {
            if (additionalViewContainer.visibility != View.INVISIBLE) {
                additionalViewContainer.visibility = View.INVISIBLE
            }

            if (additionalViewContainer.childCount > 0) {
                additionalViewContainer.removeAllViews()
            }
        } else {
            if (additionalViewContainer.visibility != View.VISIBLE) {
                additionalViewContainer.visibility = View.VISIBLE
            }
            additionalViewContainer.setViews(list)
            // The page is refreshed only when views were set, not when the container is emptied.
            pageLoader?.refresh()
        }
    }

    fun clearAdContainer() {
        additionalViewContainer.clearViews()
    }

    fun updateAddToBookshelfButton() {
        // The add-to-bookshelf button shows only while the book is not on the shelf.
        bottomPopView.setAddToBookshelfBtnVisible(!AppBizDataManager.isBookInBookshelf(bookId))
    }

    override fun afterSuperOnCreate(savedInstanceState: Bundle?) {
        super.afterSuperOnCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen recording of this window while screenshots are
        // disallowed.
        if (!AppBizDataManager.isScreenshotAllowed()) {
            this@ReadBookActivity.window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
    }

    fun updateBookInfo(newInfo: ReadPageBookInfo) {
        // The old info is released before it is replaced. A blank name falls back to bookName, and
        // the manual recharge-close flag is copied so the new info keeps it. bookInfo must already
        // be set, or the lateinit access throws.
        bookInfo.release()
        bookInfo = newInfo
        if (bookInfo.name.isNullOrBlank()) {
            bookInfo.name = bookName
        }
        bookInfo.closeRechargeBuyNowInfoManual = closeRechargeBuyNow
    }

    fun updateBottomTaskView() {
        // A null task leaves the bar untouched. Any exception while updating is swallowed, so the
        // bar may be left partly updated.
        readingPushTask?.let {
            try {
                if (it.isShow) {
                    val param = bottomBarLayout.layoutParams as? ViewGroup.MarginLayoutParams
                    // Layout params that are not MarginLayoutParams skip the margin update, but
                    // the bar is still shown.
                    param?.let { marginParam ->
                        val line = pageLoader?.currentPage()?.payHintLine()
                        val hasPayLine = line != null
                        // The bar is lifted by the footer ad height only when the book has a
                        // footer ad and the current page has no pay hint line; otherwise the
                        // margin is reset to 0.
                        if (bookInfo.hasFooterAd() && !hasPayLine) {
                            marginParam.bottomMargin = footerAdHeight
                        } else {
                            marginParam.bottomMargin = 0
                        }
                        bottomBarLayout.layoutParams = marginParam
                    }
                    bottomBarLayout.visibility = View.VISIBLE
                    backButton.loadImage(
                        it.imgUrl, defId = R.drawable.read_bottom_task_icon
                    )
                    chapterTitleView.text = it.title
                    readBottomTaskDescView.text = it.subTitle
                    bottomTextView.text = it.btnName
                }
                else {
                    bottomBarLayout.visibility = View.GONE
                    backButton.setImageDrawable(null)
                }
            }
            catch (e: Exception) {
            }
        }
    }

    /**
     * 更新沉浸式模式导航栏模式与颜色
     */
    fun updateSystemBarStyle() {
        // 设置底部导航栏背景颜色
        if (readBookControl.isNightMode) {
            mSystemBar.setNavigationBarColor(resources.getColor(R.color.read_night_theme_background))
            mSystemBar.setStatusBarTextColorDark(false)
            mSystemBar.setNavigationBarTextColorDark(false)
        } else {
            mSystemBar.setNavigationBarColor(Color.WHITE)
            mSystemBar.setStatusBarTextColorDark(true)
            mSystemBar.setNavigationBarTextColorDark(true)
        }

        // 沉浸式模式下根据 isAdShowing 决定是否显示状态栏
        if (readBookControl.isImmersiveMode) {
            // In immersive mode the status bar is shown only while an ad is showing.
            if (isAdShowing) {
                mSystemBar.setStatusBarVisible(true)
            } else {
                mSystemBar.setStatusBarVisible(false)
            }
        } else {
            // 非沉浸式模式展示状态栏
            mSystemBar.setStatusBarVisible(true)
        }

        // 更新导航栏隐藏状态
        if (readBookControl.isNavigationBarHidden) {
            mSystemBar.setNavigationBarVisible(false)
        } else {
            mSystemBar.setNavigationBarVisible(true)
        }
    }
}

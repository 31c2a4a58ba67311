/*
 * Shows a daily-coins bundle purchase page: it fetches the page through a view model, shows the
 * subscription card, a scrolling race-info marquee, payment methods, purchasable items, benefits
 * and rules, and starts a purchase when an item's buy button is tapped. doOnCreated binds the
 * views and adapters, shows a progress dialog, observes the view model and requests the page. Each
 * result goes through handleViewResult, which dismisses the dialog and, on success, hands the page
 * to bindPage. Picking a payment method updates selectedPayment and rebuilds displayItemList from
 * itemList, so the items and codes shown always follow the current method. A purchase passes that
 * method along, and an activity result with the same code as the purchase call reloads the page.
 */
package com.tormelin.ereader.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.app.ereader.R
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.component.systembar.InitialMargin
import com.tormelin.component.systembar.InitialPadding
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.component.systembar.startImmersiveMode
import com.tormelin.component.widgets.dialog.SimpleProgressDialog
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.base.ViewResult
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.business.serverconfig.ServerConfigManager
import com.tormelin.ereader.core.util.ToastUtil
import com.tormelin.ereader.core.widget.RecyclerViewGTX
import com.tormelin.ereader.model.DailyCoinsBundleItem
import com.tormelin.ereader.model.DailyCoinsBundlePage
import com.tormelin.ereader.model.DailyCoinsBundleRaceInfo
import com.tormelin.ereader.model.PaymentTypeInfo
import com.tormelin.ereader.report.base.ReportManager
import com.tormelin.ereader.repository.PayBizManager
import com.tormelin.ereader.ui.adapter.DailyCoinsBundleBenefitListAdapter
import com.tormelin.ereader.ui.adapter.DailyCoinsBundleListAdapter
import com.tormelin.ereader.ui.adapter.DailyCoinsBundlePaymentListAdapter
import com.tormelin.ereader.ui.adapter.DailyCoinsBundleBRulesAdapter
import com.tormelin.ereader.util.AppBizUtils
import com.tormelin.ereader.util.SpannableStrUtil
import com.tormelin.ereader.viewmodel.DailyCoinsBundleViewModel
import com.tormelin.ereader.web.WebViewActivity
import com.tormelin.ereader.web.HtmlFontCTagHandler
import com.tormelin.ereader.web.OnSpanClickListener
import com.gongwen.marqueen.MarqueeView
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

/**
 * Implements View.OnClickListener so the more-payments button and the three underlined legal links
 * share one onClick dispatcher.
 */
class DailyCoinsBundleActivity : BaseBizActivity(), View.OnClickListener {

    private lateinit var rootView: View
    private lateinit var contentRootView: View

    private lateinit var cardTitleView: TextView
    private lateinit var hasSubscribedGroupView: Group
    private lateinit var coinsValueView: TextView
    private lateinit var freeCoinsValueView: TextView
    private lateinit var availableTimeValueView: TextView
    private lateinit var notSubscribedHintView: TextView

    private lateinit var marqueeView: MarqueeView<LinearLayout, DailyCoinsBundleRaceInfo>
    private lateinit var bundleRecyclerView: RecyclerViewGTX
    private lateinit var freeCoinsTipView: TextView
    private lateinit var paymentGroupView: ViewGroup
    private lateinit var paymentRecyclerView: RecyclerView
    private lateinit var morePaymentBtn: TextView
    private lateinit var benefitRecyclerView: RecyclerView
    private lateinit var rulesRecyclerView: RecyclerView

    private lateinit var progressDialog: SimpleProgressDialog

    /**
     * Items exactly as the last bound page delivered them; refreshDisplayedItems reads this list
     * and never changes it.
     */
    private var itemList = ArrayList<DailyCoinsBundleItem>()
    private var paymentList = ArrayList<PaymentTypeInfo>()
    /**
     * The items actually shown: itemList filtered and given codes for selectedPayment. It is the
     * list the bundle adapter receives.
     */
    private var displayItemList = ArrayList<DailyCoinsBundleItem>()
    /**
     * Falls back to this default instance whenever the page has no payment methods; otherwise
     * bindPage and the payment click listener replace it.
     */
    private var selectedPayment = PaymentTypeInfo(isDefault = true)

    private val bundleViewModel by lazy {
        getViewModel(DailyCoinsBundleViewModel::class.java)
    }

    /**
     * The adapters are built on first use, which happens in doOnCreated when listeners are
     * attached and RecyclerViews are wired.
     */
    private val rulesAdapter by lazy { createRulesAdapter() }
    private val paymentAdapter by lazy { createPaymentAdapter() }
    private val bundleAdapter by lazy { createBundleAdapter() }
    private val benefitAdapter by lazy { createBenefitAdapter() }

    /**
     * Last bound page; the purchase call reads its paySource, so it must be set before any buy
     * tap, which bindPage does.
     */
    private var page: DailyCoinsBundlePage = DailyCoinsBundlePage()

    private var fromSource = ""
    private var bookId = ""
    /**
     * Stays -1 when the intent carries no rechargeTarget; the value is passed unchanged to each
     * purchase call.
     */
    private var rechargeTarget = -1

    companion object {
        /**
         * Returns silently on a null activity. The extras written here are the keys doOnCreated
         * reads back.
         */
        fun launch(activity: Activity?, sendId: String, rechargeTarget: Int) {
            activity ?: return

            val intent = Intent(activity, DailyCoinsBundleActivity::class.java).apply {
                putExtra("sendId", sendId)
                putExtra("rechargeTarget", rechargeTarget)
            }
            activity.startActivity(intent)
        }

        /**
         * The companion helpers take the activity as a parameter and can reach its private views
         * because they sit inside the class. The dialog is dismissed first for every result type,
         * Loading included.
         */
        private fun handleViewResult(activity: DailyCoinsBundleActivity, result: ViewResult<*>) {
            activity.progressDialog.dismiss()

            when (result) {
                is ViewResult.Loading -> {
                }

                is ViewResult.Success -> {
                    result.data?.let { data -> activity.bindPage(data as DailyCoinsBundlePage) }
                }

                is ViewResult.Error -> {
                    // Error messages that are null or blank are dropped instead of showing an
                    // empty toast.
                    result.error?.message?.takeIf { it.isNotBlank() }?.let { msg ->
                        ToastUtil.showToast(activity, msg)
                    }
                }
            }
        }

        private fun createRulesAdapter(): DailyCoinsBundleBRulesAdapter {
            return DailyCoinsBundleBRulesAdapter()
        }

        private fun createPaymentAdapter(): DailyCoinsBundlePaymentListAdapter {
            return DailyCoinsBundlePaymentListAdapter()
        }

        private fun createBundleAdapter(): DailyCoinsBundleListAdapter {
            return DailyCoinsBundleListAdapter()
        }

        private fun createBenefitAdapter(): DailyCoinsBundleBenefitListAdapter {
            return DailyCoinsBundleBenefitListAdapter()
        }

        private fun onRootViewApplyWindowInsets(
            activity: DailyCoinsBundleActivity,
            compat: WindowInsetsCompat,
            padding: InitialPadding,
            margin: InitialMargin
        ) {
            // The root view takes the bottom inset as padding and the content view takes the top
            // inset, so the content starts below the status bar in immersive mode.
            activity.rootView.updatePadding(bottom = compat.systemWindowInsetBottom)
            activity.contentRootView.updatePadding(top = compat.systemWindowInsetTop)
        }

        private fun onContentViewApplyWindowInsets(
            activity: DailyCoinsBundleActivity,
            compat: WindowInsetsCompat,
            padding: InitialPadding,
            margin: InitialMargin
        ) {
            // Unlike the root-view handler, this one pads the content view on both top and bottom
            // and overwrites any left and right padding with 0.
            activity.contentRootView.setPadding(
                0,
                compat.systemWindowInsetTop,
                0,
                compat.systemWindowInsetBottom
            )
        }
    }

    private fun observeViewModel() {
        // Observing with the activity as lifecycle owner means results arrive only while it is at
        // least started, and the observer goes away on destroy.
        bundleViewModel.resultLiveData.observe(this) {
            handleViewResult(this, it)
        }
    }

    fun bindPage(dailyCoinsBundlePage: DailyCoinsBundlePage) {
        // Stored first so later steps and the purchase handler can read the same page.
        page = dailyCoinsBundlePage

        val bundleCardInfo = dailyCoinsBundlePage.bundleCardInfo
        // A blank title keeps whatever text the view already has rather than clearing it.
        if (!bundleCardInfo.title.isNullOrBlank()) {
            cardTitleView.text = bundleCardInfo.title
        }

        if (bundleCardInfo.hasSubscribed) {
            notSubscribedHintView.visibility = View.GONE
            hasSubscribedGroupView.visibility = View.VISIBLE
            coinsValueView.text = bundleCardInfo.coinsValue.toString()
            freeCoinsValueView.text = bundleCardInfo.freeCoinsValue.toString()
            // The text size is set before applying the spannable so the span util works against an
            // 11sp base.
            availableTimeValueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            availableTimeValueView.text =
                SpannableStrUtil.buildSpannable(bundleCardInfo.availableTime, 16)
        } else {
            hasSubscribedGroupView.visibility = View.GONE
            notSubscribedHintView.visibility = View.VISIBLE
            notSubscribedHintView.text = bundleCardInfo.notSubscribedHint
        }

        // The marquee is hidden and stopped when there is no race info; onStart and onStop check
        // this visibility before toggling flipping.
        if (dailyCoinsBundlePage.raceInfoList.isNullOrEmpty()) {
            marqueeView.visibility = View.GONE
            marqueeView.stopFlipping()
        } else {
            marqueeView.visibility = View.VISIBLE
            // A new factory is built on every bind, so repeated binds replace the marquee data
            // rather than adding to it.
            val dailyCoinsBundleMarqueeFactory = DailyCoinsBundleMarqueeFactory(this)
            dailyCoinsBundleMarqueeFactory.setData(dailyCoinsBundlePage.raceInfoList)
            marqueeView.setMarqueeFactory(dailyCoinsBundleMarqueeFactory)
            marqueeView.startFlipping()
        }

        // These fields now point at the page's own lists, and later steps such as the sublist and
        // the more-payments click read them.
        paymentList = dailyCoinsBundlePage.paymentList
        itemList = dailyCoinsBundlePage.itemList
        if (!dailyCoinsBundlePage.paymentList.isNullOrEmpty()) {
            // 仅用户配置的支付方式多余一个时，展示支付方式
            if (dailyCoinsBundlePage.paymentList.size == 1) {
                paymentGroupView.visibility = View.GONE
            } else {
                if (paymentGroupView.visibility != View.VISIBLE) {
                    paymentGroupView.visibility = View.VISIBLE
                }
            }

            // Only the first two methods are listed at first. For example, with four methods the
            // adapter gets indexes 0 and 1 and the more button appears; tapping it loads all four.
            if (dailyCoinsBundlePage.paymentList.size > 2) {
                val subList = paymentList.subList(0, 2)
                paymentAdapter.setNewData(subList)
                morePaymentBtn.visibility = View.VISIBLE
            } else {
                paymentAdapter.setNewData(paymentList)
                morePaymentBtn.visibility = View.GONE
            }
            // Each bind resets the selection to the first method. Index 0 exists because this
            // branch runs only on a non-empty list.
            paymentAdapter.setSelectedPosition(0)
            selectedPayment = paymentList[0]

            refreshDisplayedItems()
        } else {
            // Without payment methods nothing is filtered or re-coded, and every item is shown as
            // delivered.
            paymentGroupView.visibility = View.GONE
            selectedPayment = PaymentTypeInfo(isDefault = true)
            displayItemList.clear()
            displayItemList.addAll(itemList)
        }

        bundleAdapter.setNewData(displayItemList)

        if (!dailyCoinsBundlePage.freeCoinsTip.isNullOrBlank()) {
            freeCoinsTipView.visibility = View.VISIBLE
            freeCoinsTipView.text = dailyCoinsBundlePage.freeCoinsTip
        } else {
            freeCoinsTipView.visibility = View.GONE
        }

        // With an empty displayItemList both counts are 0 and so equal, so the payment group is
        // hidden as well.
        val overlayTimeNum = displayItemList.count {
            !it.expireTime.isNullOrBlank()
        }
        if (overlayTimeNum == displayItemList.size) {  // 全部的档位均叠加时长，则隐藏“支付方式”
            paymentGroupView.visibility = View.GONE
        }

        benefitAdapter.setNewData(dailyCoinsBundlePage.benefitList)

        // page is the same object as dailyCoinsBundlePage here, set at the top of bindPage.
        if (!page.ruleList.isNullOrEmpty()) {
            rulesRecyclerView.visibility = View.VISIBLE
            rulesAdapter.setNewData(page.ruleList)
        } else {
            rulesRecyclerView.visibility = View.GONE
        }
    }

    /**
     * 整合道具列表与支付方式列表
     * */
    private fun refreshDisplayedItems() {
        // Rebuilds the list in place from itemList on every call, so the bundle adapter must be
        // given the list again afterwards, as both callers do.
        displayItemList.clear()

        itemList.forEach {
            if (!it.expireTime.isNullOrBlank()) { // 存在叠加时长的话，则对应的支付，直接引用支付列表中的支付方式
                displayItemList.add(it.copy(code = selectedPayment.code))
            } else {
                // Example: with minMoney 5, an item priced 3 is left out, while one priced 10 goes
                // on to the SKU lookup.
                if (selectedPayment.minMoney > it.price) {      // 不满足直接用该支付方式进行相关的支付
                    return@forEach
                }

                // Picks the first alternative SKU whose code matches the selected method; its id,
                // code and itemId then replace the item's own.
                val correspondingSkuItem = it.correspondingSkuItemList.find { item ->
                    item.code == selectedPayment.code
                }
                val newItem = if (correspondingSkuItem == null) {
                    // When no SKU matches, the item keeps its own id and itemId and takes only the
                    // method's code.
                    it.copy(code = selectedPayment.code)
                } else {
                    it.copy(
                        id = correspondingSkuItem.id,
                        code = correspondingSkuItem.code,
                        itemId = correspondingSkuItem.itemId
                    )
                }
                displayItemList.add(newItem)
            }
        }
    }

    override fun getLayoutResId() = R.layout.activity_daily_coins_bundle

    override fun doOnCreated(savedInstanceState: Bundle?) {
        // Missing extras fall back to empty strings and -1, so the fields are never null.
        fromSource = intent?.getStringExtra("from") ?: ""
        bookId = intent?.getStringExtra("bookId") ?: ""
        rechargeTarget = intent?.getIntExtra("rechargeTarget", -1) ?: -1

        rootView = findViewById(R.id.rootView)
        contentRootView = findViewById(R.id.contentRootView)
        // Inset listeners are attached here and removed in onDestroy.
        rootView.doOnApplyWindowInsets { compat, padding, margin ->
            onRootViewApplyWindowInsets(this, compat, padding, margin)
        }

        findViewById<ImageView>(R.id.backBtn).setOnClickListener {
            finish()
            // Each click handler calls the tracking helper after its own work; onClick does the
            // same for every view id.
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        cardTitleView = findViewById(R.id.cardTitleView)
        hasSubscribedGroupView = findViewById(R.id.hasSubscribedGroupView)
        coinsValueView = findViewById(R.id.getCoinsValueView)
        freeCoinsValueView = findViewById(R.id.getFreeCoinsValueView)
        availableTimeValueView = findViewById(R.id.availableTimeValueView)
        notSubscribedHintView = findViewById(R.id.notSubscribedHintView)
        marqueeView = findViewById(R.id.marqueeView)
        bundleRecyclerView = findViewById(R.id.bundleRecyclerView)
        freeCoinsTipView = findViewById(R.id.freeCoinsTipView)
        paymentGroupView = findViewById(R.id.paymentGroupView)
        paymentRecyclerView = findViewById(R.id.paymentRecyclerView)
        morePaymentBtn = findViewById(R.id.morePaymentBtn)
        morePaymentBtn.setOnClickListener(this)
        benefitRecyclerView = findViewById(R.id.bundleBenefitRecyclerView)
        rulesRecyclerView = findViewById(R.id.rulesRecyclerView)

        // Only buy-button taps on an existing position start a purchase; taps on other child views
        // are ignored.
        bundleAdapter.setOnItemChildClickListener { adapter, view, position ->
            val item = bundleAdapter.getItem(position)
            if (view.id == R.id.buyBtn && item != null) {
                val data = HashMap<String, Any?>()
                ReportManager.reportEvent("ClickNewRechargeItem", data, 4)
                // The code 298765 passed here is the same value onActivityResult checks before
                // reloading the page. The request uses the item's current code and ids, which
                // refreshDisplayedItems has already set for the selected method.
                PayBizManager.payByServerCode(
                    this@DailyCoinsBundleActivity,
                    298765,
                    item.code,
                    PayRequestItem(
                        item.id,
                        item.itemId,
                        item.shopItemId,
                        item.price.toString(),
                        "",
                        "0",
                        page.paySource,
                        item.payCustomData
                    ),
                    selectedPayment,
                    rechargeTarget
                )
            }
        }
        bundleRecyclerView.adapter = bundleAdapter
        bundleRecyclerView.setHasFixedSize(true)

        // Changing the method moves the highlight, swaps selectedPayment, and rebuilds and rebinds
        // the visible items, so their prices and codes follow the new method.
        paymentAdapter.setOnItemClickListener { adapter, view, position ->
            val item = paymentAdapter.getItem(position)
            if (item != null) {
                paymentAdapter.setSelectedPosition(position)
                selectedPayment = item

                refreshDisplayedItems()
                bundleAdapter.setNewData(displayItemList)
            }
        }
        paymentRecyclerView.adapter = paymentAdapter
        paymentRecyclerView.setHasFixedSize(true)

        benefitRecyclerView.adapter = benefitAdapter
        benefitRecyclerView.setHasFixedSize(true)

        rulesRecyclerView.adapter = rulesAdapter

        // The hint string is parsed as HTML, and the custom tag handler turns tagged text into
        // clickable spans that report an id.
        val autoRenewalContentHint = Html.fromHtml(
            this@DailyCoinsBundleActivity.resources.getString(R.string.auto_renewal_content_hint),
            null,
            HtmlFontCTagHandler(object : OnSpanClickListener {
                override fun onSpanClick(v: View, id: Int) {
                    when (id) {
                        // Span id 1 opens the subscription-management URL from server config; a
                        // blank or missing URL does nothing.
                        1 -> {
                            val googlePlaySubscriptionManagerUrl =
                                ServerConfigManager.serverConfig.googlePlaySubscriptionManagerUrl
                            if (!googlePlaySubscriptionManagerUrl.isNullOrBlank()) {
                                WebViewActivity.start(
                                    this@DailyCoinsBundleActivity,
                                    googlePlaySubscriptionManagerUrl
                                )
                            }
                        }
                    }
                }
            })
        )
        val autoRenewalContentView = findViewById<TextView>(R.id.autoRenewalContentView)
        autoRenewalContentView.text = autoRenewalContentHint
        // LinkMovementMethod lets the spans receive taps, and turning focus off keeps the view
        // from taking focus.
        autoRenewalContentView.isFocusable = false
        autoRenewalContentView.movementMethod = LinkMovementMethod.getInstance()

        val termsOfServiceView = findViewById<TextView>(R.id.termsOfServiceView)
        // Assigning flags replaces every paint flag, anti-aliasing included, which is why
        // isAntiAlias is set again on the next line. The same pair is repeated for the two links
        // below.
        termsOfServiceView.paint.flags = Paint.UNDERLINE_TEXT_FLAG     // 下划线
        termsOfServiceView.paint.isAntiAlias = true
        termsOfServiceView.setOnClickListener(this)

        val privacyPolicyView = findViewById<TextView>(R.id.privacyPolicyView)
        privacyPolicyView.paint.flags = Paint.UNDERLINE_TEXT_FLAG     // 下划线
        privacyPolicyView.paint.isAntiAlias = true
        privacyPolicyView.setOnClickListener(this)

        val autoRenewalAgreementView = findViewById<TextView>(R.id.autoRenewalAgreementView)
        autoRenewalAgreementView.paint.flags = Paint.UNDERLINE_TEXT_FLAG     // 下划线
        autoRenewalAgreementView.paint.isAntiAlias = true
        autoRenewalAgreementView.setOnClickListener(this)

        // 简体中文下隐藏“自动续费协议”相关内容
        if (CDConfigs.isChineseLanguage && !CDConfigs.isTraditionalChinese) {
            findViewById<View>(R.id.autoRenewalContentTitleView).visibility = View.GONE
            findViewById<View>(R.id.autoRenewalContentView).visibility = View.GONE
            findViewById<View>(R.id.autoRenewalAgreementView).visibility = View.GONE
        }

        contentRootView.doOnApplyWindowInsets { compat, padding, margin ->
            onContentViewApplyWindowInsets(this, compat, padding, margin)
        }

        observeViewModel()

        // The dialog is shown just before the load starts, and handleViewResult dismisses it when
        // the first result arrives.
        progressDialog = SimpleProgressDialog(this).apply {
            show()
        }

        bundleViewModel.loadPage("", "")
    }

    override fun initSystemBar() {
        mSystemBar.also {
            // The navigation bar is white, so its icons are set dark, while the status-bar text
            // stays light over the content.
            it.startImmersiveMode(navigationBarColor = Color.WHITE)
            it.setStatusBarTextColorDark(false)
            it.setNavigationBarTextColorDark(true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Reloads the page after a result for the purchase code, so the card and items reflect the
        // purchase.
        if (requestCode == 298765) {
            bundleViewModel.loadPage("", "")
        }
    }

    @SensorsDataInstrumented
    override fun onClick(v: View) {
        when (v.id) {
            R.id.morePaymentBtn -> {
                // Replaces the two-item sublist with the full list and hides the button, which
                // bindPage shows again on the next bind if there are more than two methods.
                paymentAdapter.setNewData(paymentList)
                morePaymentBtn.visibility = View.GONE
            }

            R.id.termsOfServiceView -> {
                WebViewActivity.start(
                    this@DailyCoinsBundleActivity,
                    AppBizUtils.termsOfServiceUrl()
                )
            }

            R.id.privacyPolicyView -> {
                WebViewActivity.start(
                    this@DailyCoinsBundleActivity,
                    AppBizUtils.privacyPolicyUrl()
                )
            }

            R.id.autoRenewalAgreementView -> {
                WebViewActivity.start(
                    this@DailyCoinsBundleActivity,
                    AppBizUtils.autoRenewalAgreementUrl()
                )
            }

            else -> {
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        // Both inset listeners attached in doOnCreated are removed here, and the bundle list drops
        // its adapter.
        rootView.removeOnApplyWindowInsetsListener()
        super.onDestroy()
        bundleRecyclerView.adapter = null
        contentRootView.removeOnApplyWindowInsetsListener()
    }

    override fun onStart() {
        super.onStart()
        // Flipping stopped in onStop goes on; bindPage starts it first.
        if (marqueeView.visibility == View.VISIBLE) {
            marqueeView.startFlipping()
        }
    }

    override fun onStop() {
        super.onStop()
        // Flipping is stopped only while the marquee is shown, matching the visibility check in
        // onStart.
        if (marqueeView.visibility == View.VISIBLE) {
            marqueeView.stopFlipping()
        }
    }
}

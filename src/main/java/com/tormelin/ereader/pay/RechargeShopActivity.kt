/*
 * Fills two lists from PayBizManager, coin items and subscription cards, and sends a tapped row
 * into the pay flow. doOnCreated sets up insets, the back button and both adapters, asks for the
 * store item list, then loads the pages. The coin-shop load also stores paymentList, which buy
 * falls back on. Subscription rows are turned into coin-list rows, so both lists pay through one
 * buy path. The page source, book id and recharge target are read from the intent on every access.
 */
package com.tormelin.ereader.pay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.app.ereader.R
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.model.LocalRechargeShopActivityZoneListItem
import com.tormelin.ereader.model.LocalRechargeShopSubsListItem
import com.tormelin.ereader.model.PaymentTypeInfo
import com.tormelin.ereader.repository.PayBizManager
import kotlinx.coroutines.launch

/**
 * The recharge shop: the server's coin packs and subscription cards; a tap buys one.
 */
class RechargeShopActivity : BaseBizActivity() {

    /**
     * Kept so that onDestroy can remove the insets listener set on it.
     */
    private lateinit var rootView: View
    private val coinAdapter = RechargeShopActivityZoneListAdapter()
    private val subsAdapter = RechargeShopSubsListAdapter(true)
    /**
     * Holds the payment ways from the last successful coin-shop load, so it is empty until that
     * load returns.
     */
    private var paymentList: List<PaymentTypeInfo> = emptyList()

    /**
     * A missing extra reads as an empty string here and in bookId.
     */
    private val pageSource get() = intent.getStringExtra(EXTRA_PAGE_SOURCE) ?: ""
    private val bookId get() = intent.getStringExtra(EXTRA_BOOK_ID) ?: ""
    /**
     * Reads -1 when no target was given; start also stores -1 for a null target.
     */
    private val rechargeTarget get() = intent.getIntExtra(EXTRA_RECHARGE_TARGET, -1)

    override fun getLayoutResId() = R.layout.activity_recharge_shop

    override fun doOnCreated(savedInstanceState: Bundle?) {
        rootView = findViewById(R.id.rootView)
        // Pads the root by the system bars' top and bottom insets so the content is not drawn
        // under them.
        rootView.doOnApplyWindowInsets { insets, _, _ ->
            rootView.updatePadding(top = insets.systemWindowInsetTop, bottom = insets.systemWindowInsetBottom)
        }
        findViewById<View>(R.id.backBtn).setOnClickListener { finish() }

        findViewById<RecyclerView>(R.id.coinListView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = coinAdapter
        }
        coinAdapter.setListener(object : RechargeShopActivityZoneListAdapter.AdapterListener {
            override fun onItemClick(adapter: RechargeShopActivityZoneListAdapter, itemView: View, position: Int) =
                buy(adapter.getItem(position))

            override fun onItemLongClick(adapter: RechargeShopActivityZoneListAdapter, itemView: View, position: Int) = Unit

            override fun onItemExpose(adapter: RechargeShopActivityZoneListAdapter, itemView: View, position: Int) = Unit
        })
        findViewById<RecyclerView>(R.id.subsListView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = subsAdapter
        }
        subsAdapter.setListener(object : RechargeShopSubsListAdapter.AdapterListener {
            override fun onItemClick(adapter: RechargeShopSubsListAdapter, view: View, position: Int) =
                buy(adapter.getItem(position))

            override fun onItemAction(adapter: RechargeShopSubsListAdapter, view: View, position: Int) =
                buy(adapter.getItem(position))

            // When a card's countdown ends, both lists are requested from the server again.
            override fun onCountdownEnd() = loadPages()
        })

        // Its result is not awaited before loadPages runs.
        PayBizManager.updateSkuList()
        loadPages()
    }

    private fun loadPages() {
        // The two requests run one after the other in the same coroutine. A request that does not
        // return Success leaves its list as it was. The subscription list is built in this order:
        // svip cards, then vip cards, then new-bonus cards.
        launch {
            (PayBizManager.getCoinShopPage(pageSource, bookId) as? RequestResult.Success)?.value?.let { page ->
                paymentList = page.paymentList
                // Each coin item is wrapped as a row on its own.
                coinAdapter.setItems(ArrayList(page.itemList.map { LocalRechargeShopActivityZoneListItem(coinShopItem = it) }))
            }
            (PayBizManager.getRechargeVipsCardItemList(REFERER, pageSource, bookId) as? RequestResult.Success)?.value?.let { page ->
                subsAdapter.setData(
                    ArrayList(
                        page.svipCardList.map { LocalRechargeShopSubsListItem(svipCardInfo = it) } +
                            page.vipCardList.map { LocalRechargeShopSubsListItem(vipCardInfo = it) } +
                            page.newBonusCardList.map { LocalRechargeShopSubsListItem(newBonusInfo = it) }
                    )
                )
            }
        }
    }

    /**
     * Copies the row's three card fields into a coin-list row, so both lists pay the same way. A
     * null row does nothing.
     */
    private fun buy(item: LocalRechargeShopSubsListItem?) {
        item ?: return
        buy(LocalRechargeShopActivityZoneListItem(item.svipCardInfo, item.vipCardInfo, item.newBonusInfo))
    }

    /**
     * Pays for the row's card or coin pack by its pay server code, in the way the server gives for
     * that code.
     */
    private fun buy(item: LocalRechargeShopActivityZoneListItem?) {
        // Stops without paying when either the row or its toPayRequest is null. The third value
        // may be null.
        val (code, request, payment) = item?.toPayRequest(pageSource) ?: return
        // When the row has no payment, this takes the first loaded payment whose code matches.
        // Failing that, it builds a new one. For example, code 5 with no match gives
        // PaymentTypeInfo(code = 5, payServerCode = 5, payType = 1).
        PayBizManager.payByServerCode(
            this, REQUEST_CODE_RECHARGE, code, request,
            payment ?: paymentList.firstOrNull { it.code == code } ?: PaymentTypeInfo(code = code, payServerCode = code, payType = 1),
            rechargeTarget, "", pageSource, bookId
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the listener set in doOnCreated.
        rootView.removeOnApplyWindowInsetsListener()
    }

    companion object {
        private const val EXTRA_PAGE_SOURCE = "pageSource"
        private const val EXTRA_BOOK_ID = "bookId"
        /**
         * start puts this extra in the intent, but this activity never reads it.
         */
        private const val EXTRA_SEND_ID = "sendId"
        private const val EXTRA_RECHARGE_TARGET = "rechargeTarget"
        private const val REFERER = "rechargeShop"
        const val REQUEST_CODE_RECHARGE = 298766

        fun start(activity: Activity?, pageSource: String, bookId: String, sendId: String?, rechargeTarget: Int?) {
            // A null activity starts nothing.
            activity ?: return
            activity.startActivity(
                Intent(activity, RechargeShopActivity::class.java)
                    .putExtra(EXTRA_PAGE_SOURCE, pageSource)
                    .putExtra(EXTRA_BOOK_ID, bookId)
                    .putExtra(EXTRA_SEND_ID, sendId)
                    .putExtra(EXTRA_RECHARGE_TARGET, rechargeTarget ?: -1)
            )
        }
    }
}

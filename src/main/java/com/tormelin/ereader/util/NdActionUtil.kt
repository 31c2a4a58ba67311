package com.tormelin.ereader.util

import android.app.Activity
import android.content.Context
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.app.ereader.R
import com.tormelin.ereader.ads.AdManager
import com.tormelin.ereader.ads.RewardedAdLoadListener
import com.tormelin.ereader.ads.RewardedAdShowListener
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.core.kt.coroutine.CoroutineUtil
import com.tormelin.ereader.core.util.ToastUtil
import com.tormelin.ereader.model.LocalNdActionExtraParams
import com.tormelin.ereader.model.ReadIntentionData
import com.tormelin.ereader.model.ReceiveTaskPointRewardExtraAd
import com.tormelin.ereader.repository.ReadPageAdRepository
import com.tormelin.ereader.ui.activity.ReadBookActivity
import com.tormelin.ereader.web.WebViewActivity
import kotlinx.coroutines.launch

/**
 * The app's link router: opens the screen a link names. A link it does not know does nothing.
 */
object NdActionUtil {

    fun openAction(context: Context?, action: String?, params: LocalNdActionExtraParams = LocalNdActionExtraParams()) {
        if (context == null || action.isNullOrBlank()) return
        val link = action.trim()
        if (link.startsWith("http://", ignoreCase = true) || link.startsWith("https://", ignoreCase = true)) {
            WebViewActivity.start(context, link)
        } else if (link.startsWith("ndaction:readonline(", ignoreCase = true)) {
            // ndaction:readonline(bookid=…&chapterindex=…&pageindex=…) opens the reader there.
            // Opened from the reader for another book than the one it shows, the reader changes book and
            // its toast says so.
            val args = args(link)
            val bookId = args["bookid"].orEmpty()
            val readerBookId = params.bookId ?: (context as? ReadBookActivity)?.let { ReadBookActivity.getBookId(it) }
            ReadBookActivity.startReadBook(
                context,
                ReadIntentionData(bookId, "", args["chapterindex"]?.toIntOrNull() ?: 0, args["pageindex"]?.toIntOrNull() ?: 0),
                isChangeBook = (params.fromReader || params.fromReadPage) && readerBookId != null && readerBookId != bookId,
            )
        } else if (link.startsWith("ndaction:rewardad(", ignoreCase = true) && !params.adType.isNullOrEmpty() && context is Activity) {
            watchRewardedAd(context, args(link)["unitid"].orEmpty(), params)
        }
    }

    private fun args(link: String) = link.substringAfter('(').substringBeforeLast(')').split('&')
        .associate { it.substringBefore('=').lowercase() to it.substringAfter('=', "") }

    /**
     * ndaction:rewardad(unitid=…), opened with an adType: shows the unit's rewarded ad. Once its
     * reward is earned the server grants it (task/receiveWatchAdReward); "watchRewardAdReportSuccess"
     * then tells the reader (freezing the watch-ad task after an ad of a task of several), and
     * "watchRewardAdReportSuccessHasExtraAd" brings the answer when it offers one more ad.
     */
    private fun watchRewardedAd(activity: Activity, unitId: String, params: LocalNdActionExtraParams) {
        val position = params.adPosition.orEmpty()
        AdManager.loadRewardedAd(activity, unitId, "", position, object : RewardedAdLoadListener {
            override fun onAdLoaded(ad: Any) {
                AdManager.showRewardedAd(activity, ad, object : RewardedAdShowListener {
                    override fun onAdShown(adSource: String?, adapterClassName: String?) = Unit

                    override fun onUserEarnedReward(adSource: String?, adapterClassName: String?) {
                        CoroutineUtil.mainCoroutineScope().launch {
                            val reward = (ReadPageAdRepository.receiveWatchAdReward(params.bookId.orEmpty(), position)
                                as? RequestResult.Success)?.value ?: return@launch
                            LiveEventBus.get<Boolean>("watchRewardAdReportSuccess").post(params.isMultiAdTask)
                            if (reward.hasExtraAd) {
                                LiveEventBus.get<ReceiveTaskPointRewardExtraAd>("watchRewardAdReportSuccessHasExtraAd").post(reward)
                            }
                        }
                    }

                    override fun onAdClosed(adSource: String?, adapterClassName: String?) = Unit

                    override fun onAdShowFailed(adSource: String?, adapterClassName: String?, errorCode: Int, errorMessage: String) =
                        ToastUtil.showToast(activity, R.string.watch_ad_freezing_toast)
                })
            }

            override fun onAdLoadFailed(errorCode: Int, errorMessage: String) =
                ToastUtil.showToast(activity, R.string.watch_ad_freezing_toast)
        })
    }
}

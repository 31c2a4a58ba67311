/*
 * Builds the optional blocks shown after a chapter's text, each given a rectangle in one column
 * that starts at 0, 0. `lines` hands out rectangles through a local `slot` helper that moves a
 * shared y cursor down, so a skipped block takes no room and the order of the calls decides the
 * stacking. It returns the wrapped lines together with the column's height. `place` then shifts
 * every rectangle by the page offset, so it belongs after `lines` and only once, since offsets add
 * up. `banner` creates the network's ad view, hands it to the caller's list and reveals the ad and
 * its flag only after a load succeeds.
 */
package com.tormelin.ereader.readerengine.page

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.ads.MaxAdView
import com.google.android.gms.ads.AdView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.app.ereader.R
import com.tormelin.ereader.ads.AdManager
import com.tormelin.ereader.ads.AdPlatform
import com.tormelin.ereader.ads.AdPlatformHelper
import com.tormelin.ereader.ads.GoogleUMPManager
import com.tormelin.ereader.model.ChapterEndPushPage
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.tormelin.ereader.readerengine.model.ReadPageChapterInfo
import com.tormelin.ereader.readerengine.page.additionalpage.AdFlagTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.AdTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.AdditionalTxtLineView
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndBookRecommendTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndLineView
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndLines
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndRechargeCoinItemTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndRechargeCoinsBundleTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndRechargeSvipTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndRechargeView
import com.tormelin.ereader.readerengine.page.additionalpage.ChapterEndTextLinkTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.PopupTaskEntryTxtLine
import com.tormelin.ereader.readerengine.page.additionalpage.RemoveAdTxtLine

/**
 * Makes the lines of a chapter's end, stacked from the top in this order with a gap between: the
 * recharge offer, the recommended book, the text link, the ad's flag and the ad (with the footer
 * banner's unit, only while ads may be requested), the remove-ad line and the book's task entry.
 */
internal object ChapterEndLayout {

    /**
     * The gap in dp between two blocks; `slot` adds it after each block and the returned height
     * takes the last one off again.
     */
    private const val GAP_DP = 8

    /** The lines of [push] for [info], at x 0 and y 0 on, [width] px wide, and the height they take. */
    fun lines(
        activity: Activity, pageView: View, info: ReadPageChapterInfo, push: ChapterEndPushPage,
        bookInfo: ReadPageBookInfo, width: Int, ads: MutableList<View>,
    ): Pair<ChapterEndLines, Int> {
        val density = activity.resources.displayMetrics.density
        var y = 0
        // Cuts a block of heightDp dp from the cursor and moves the cursor past it plus the gap:
        // at density 2, slot(56) gives 0..112 and y becomes 128, then slot(40) gives 128..208 and
        // y becomes 224.
        fun slot(heightDp: Int) = Rect(0, y, width, y + (heightDp * density).toInt()).also { y = it.bottom + (GAP_DP * density).toInt() }

        val charge = push.chapterEndTagChargeInfo
        // One recharge view is made when any of the three offers is present, and it takes a single
        // 56 dp slot.
        val recharge = charge?.takeIf { it.svipCardInfo != null || it.newBonusInfo != null || it.coinShopItem != null }
            ?.let { ChapterEndRechargeView(activity, slot(56), info, it) }
        val recommend = push.bookRecommend?.takeIf { !it.ndAction.isNullOrBlank() }?.let {
            ChapterEndBookRecommendTxtLine(ChapterEndLineView(activity, slot(56), it.text.orEmpty(), "readPageChapterEndBookRecommendClick", it.ndAction))
        }
        val textLink = push.textLink?.takeIf { !it.ndAction.isNullOrBlank() }?.let {
            ChapterEndTextLinkTxtLine(ChapterEndLineView(activity, slot(40), it.text.orEmpty(), "readPageChapterEndTextLinkRecommendClick", it.ndAction))
        }
        // Takes the first footer entry for the current ad network that has a non-blank unit. The
        // unit is then dropped when the push hides ads or consent forbids requests, and a null
        // unit means neither the flag nor the banner takes a slot.
        val unit = bookInfo.footerAdList.firstOrNull { it.adPlatform == AdManager.currentAdPlatform() && !it.unitID.isNullOrBlank() }
            ?.unitID?.takeIf { push.isShowAd && GoogleUMPManager.canRequestAds }
        var adFlag: AdFlagTxtLine? = null
        var ad: AdTxtLine? = null
        if (unit != null) {
            adFlag = AdFlagTxtLine(ChapterEndLineView(activity, slot(24), activity.getString(R.string.read_page_chapter_end_ad_flag)))
            ad = banner(activity, slot(50), unit, adFlag, ads)
        }
        val removeAd = push.removeAdInfo?.takeIf { it.isValid() }?.let {
            RemoveAdTxtLine(ChapterEndLineView(activity, slot(40), it.removeAdRemark.orEmpty(), "readPageChapterEndRemoveAdHandleNdAction", it.removeAdUrl))
        }
        val entry = if (bookInfo.popupTaskEntryInfo.isValid()) PopupTaskEntryTxtLine(slot(40), { bookInfo.popupTaskEntryInfo }, pageView) else null
        // The shared recharge view is wrapped by which offers exist: the new bonus gives
        // coinsBundle, the svip card gives svip, and the coin item is used only when neither is
        // set. With both a bonus and a card, coinsBundle and svip wrap the same view.
        val lines = ChapterEndLines(
            coinsBundle = recharge?.takeIf { charge.newBonusInfo != null }?.let { ChapterEndRechargeCoinsBundleTxtLine(it) },
            coinItem = recharge?.takeIf { charge.svipCardInfo == null && charge.newBonusInfo == null }?.let { ChapterEndRechargeCoinItemTxtLine(it) },
            svip = recharge?.takeIf { charge.svipCardInfo != null }?.let { ChapterEndRechargeSvipTxtLine(it) },
            bookRecommend = recommend, textLink = textLink, adFlag = adFlag, ad = ad, removeAd = removeAd, popupTaskEntry = entry,
        )
        // The trailing gap is removed: in the example above, 224 - 16 = 208. With no blocks y
        // stays 0, and the coercion keeps the result at 0 instead of -16.
        return lines to (y - (GAP_DP * density).toInt()).coerceAtLeast(0)
    }

    /** Moves the lines made at 0, 0 to [left], [top] in the page view. */
    fun place(lines: ChapterEndLines, left: Int, top: Int) {
        // Offsets mutate each rectangle in place, so a second call would shift everything again.
        listOfNotNull(
            lines.coinsBundle?.bundleView(), lines.coinItem?.itemView(), lines.svip?.svipView(), lines.bookRecommend?.recommendView(),
            lines.textLink?.textLinkView(), lines.adFlag?.view, lines.ad?.view, lines.removeAd?.removeAdView(),
        ).forEach { it.lineRect.offset(left, top) }
        // The task entry carries its own rect rather than a line view, so it is moved separately.
        lines.popupTaskEntry?.rect?.offset(left, top)
    }

    /**
     * The chapter-end banner of the current network; once its ad has loaded the line and its flag
     * show, and "readPageChapterEndAdLoad" asks the reader to put them on the page.
     */
    private fun banner(activity: Activity, rect: Rect, unit: String, flag: AdFlagTxtLine, ads: MutableList<View>): AdTxtLine {
        // On AdMob the unit is set on a new AdView; any other network gets a MaxAdView built with
        // the unit.
        val adView = if (AdManager.currentAdPlatform() == AdPlatform.ADMOB) AdView(activity).apply { adUnitId = unit } else MaxAdView(unit)
        // Every banner view made is added to the caller's list, so the caller can reach all of
        // them.
        ads += adView
        val line = AdTxtLine(AdditionalTxtLineView(activity).apply {
            lineRect.set(rect)
            addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        })
        // The request is reported before the load starts, whether or not the load succeeds.
        AdManager.reportAdEvent("admob_ad_request", "03", "chapter_end_banner")
        // The banner is loaded at the slot's size in pixels.
        AdManager.loadBannerAd(activity, adView, rect.width(), rect.height(), unit, object : AdPlatformHelper.AdLoadCallback {
            override fun onAdLoaded() {
                flag.show()
                line.show()
                // Posted after both lines are shown, so the reader finds them visible when it
                // redraws.
                LiveEventBus.get<Unit>("readPageChapterEndAdLoad").post(Unit)
            }
        })
        return line
    }
}

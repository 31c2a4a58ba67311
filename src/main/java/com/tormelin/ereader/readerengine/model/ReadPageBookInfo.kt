package com.tormelin.ereader.readerengine.model

import com.tormelin.ereader.ads.AdPlatform
import java.io.Serializable

/**
 * The book the reader shows: its chapters in chapterIndex order, the position being read and the
 * offers of its menu and footer.
 */
class ReadPageBookInfo : Serializable {

    var id: String = ""
    var name: String? = null
    var currentChapterIndex = 0
    var currentChapterPageIndex = 0

    /** Price of the whole book in coins. */
    var fullPrice: Int = 0
    var closeRechargeBuyNowInfoManual = false
    var isCurrentTargetedCountDown = false
    var watchAdTaskCoolingRule: WatchAdTaskCoolingRule? = null
    var menuRemoveAdInfo = MenuRemoveAdInfo()
    var popupTaskEntryInfo = PopupTaskEntryInfo()
    var footerAdList: List<FooterAdInfo> = emptyList()

    private val chapters = ArrayList<ReadPageChapterInfo>()

    val chapterCount: Int
        get() = chapters.size

    fun getReadPageChapterInfoList(): ArrayList<ReadPageChapterInfo> = chapters

    /**
     * Puts each chapter at its chapterIndex: one already there is replaced, a new one is added,
     * and the list stays in chapterIndex order.
     */
    fun addChapters(list: ArrayList<ReadPageChapterInfo>) {
        list.forEach { info ->
            val at = chapters.indexOfFirst { it.chapterIndex == info.chapterIndex }
            if (at >= 0) chapters[at] = info else chapters.add(info)
        }
        chapters.sortBy { it.chapterIndex }
    }

    fun getChapterByChapterIndex(index: Int): ReadPageChapterInfo? =
        chapters.firstOrNull { it.chapterIndex == index }

    fun hasFooterAd() = footerAdList.isNotEmpty()

    /** Drops the chapters, so a book left behind holds no text or pages. */
    fun release() {
        chapters.clear()
    }

    companion object {
        /** A book with nothing in it; a new instance each time, so none is shared. */
        val Empty: ReadPageBookInfo
            get() = ReadPageBookInfo()
    }
}

/**
 * When the rewarded-ad task may be offered again.
 */
class WatchAdTaskCoolingRule : Serializable

/**
 * The menu's offer to remove ads; shown only while removeAdUrl is set.
 */
data class MenuRemoveAdInfo(
    val removeAdRemark: String? = null,
    val removeAdDetail: String? = null,
    val removeAdUrl: String? = null,
) : Serializable {
    fun isValid() = !removeAdUrl.isNullOrBlank()
}

/**
 * The reader's task entry: the link it opens, the text of its dialog and the rewarded ad unit its
 * task shows.
 */
data class PopupTaskEntryInfo(
    val ndActionStr: String? = null,
    val info: String? = null,
    val adUnitId: String? = null,
) : Serializable {
    fun isValid() = !ndActionStr.isNullOrBlank()
}

/**
 * A banner ad unit for the page footer on one ad network.
 */
data class FooterAdInfo(
    val adPlatform: AdPlatform = AdPlatform.ADMOB,
    val unitID: String? = null,
) : Serializable

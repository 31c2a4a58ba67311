package com.tormelin.ereader.readerengine.page.additionalpage

/**
 * The chapter-end lines a page may carry (offers, recommendations, ads). None is laid out yet,
 * so a page gives none of them; each only names the view it would show.
 */
abstract class AdditionalTxtLine {
    protected var lineView: AdditionalTxtLineView? = null
}

class ChapterEndRechargeCoinsBundleTxtLine : AdditionalTxtLine() {
    fun bundleView() = lineView

    fun refreshExposure() {}
}

class ChapterEndRechargeCoinItemTxtLine : AdditionalTxtLine() {
    fun itemView() = lineView
}

class ChapterEndRechargeSvipTxtLine : AdditionalTxtLine() {
    fun svipView() = lineView
}

class ChapterEndBookRecommendTxtLine : AdditionalTxtLine() {
    fun recommendView() = lineView
}

class ChapterEndTextLinkTxtLine : AdditionalTxtLine() {
    fun textLinkView() = lineView
}

class AdFlagTxtLine : AdditionalTxtLine() {
    fun flagView() = lineView
}

class AdTxtLine : AdditionalTxtLine() {
    fun adView() = lineView
}

class RemoveAdTxtLine : AdditionalTxtLine() {
    fun removeAdView() = lineView
}

package com.tormelin.ereader.model

import java.io.Serializable

/**
 * A subscription card the pay hint offers: one of svip, vip or newBonus is set.
 * isPlayNumberAnimationTarget asks the next bind to roll the price once.
 */
class ChapterPreviewSubsItem(
    val svip: SVIPCardInfo? = null,
    val vip: SVIPCardInfo? = null,
    val newBonus: DailyCoinsBundleBCardInfo? = null,
    var isPlayNumberAnimationTarget: Boolean = false,
) : Serializable

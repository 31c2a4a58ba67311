package com.tormelin.ereader.model

import com.tormelin.ereader.readerengine.model.FooterAdInfo
import com.tormelin.ereader.readerengine.model.PopupTaskEntryInfo
import java.io.Serializable

/**
 * The reader's ads and tasks for a book: the footer banner units, the watch-ad task entry and the
 * reading task of the bottom bar.
 */
data class ReadPageAdInfo(
    val footerAdList: List<FooterAdInfo>? = null,
    val popupTaskEntryInfo: PopupTaskEntryInfo? = null,
    val readingPushTask: ReadingPushTask? = null,
) : Serializable

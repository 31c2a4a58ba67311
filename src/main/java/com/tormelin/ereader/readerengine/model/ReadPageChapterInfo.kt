package com.tormelin.ereader.readerengine.model

import com.tormelin.ereader.model.Chapter
import com.tormelin.ereader.model.ChapterEndPushPage
import com.tormelin.ereader.model.ChapterPreviewPage
import java.io.Serializable

/**
 * A chapter as the reader holds it: previewPage is set while the chapter is locked, and
 * chapterEndPushPage once the end of the chapter has been loaded.
 */
class ReadPageChapterInfo(
    val bookId: String,
    val chapterIndex: Int,
    val chapter: Chapter,
) : Serializable {

    var previewPage: ChapterPreviewPage? = null
    var chapterEndPushPage: ChapterEndPushPage? = null

    val isFree: Boolean
        get() = chapter.isFreeChapter

    val isCoinZero: Boolean
        get() = chapter.price == 0
}

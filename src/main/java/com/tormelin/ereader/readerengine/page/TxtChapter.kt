package com.tormelin.ereader.readerengine.page

import com.tormelin.ereader.model.ChapterEndPushPage

/**
 * One chapter as the loader holds it: its text once loaded and the pages laid out from it.
 */
class TxtChapter(val chapterIndex: Int, val title: String) {

    enum class Status { LOADING, FINISH, ERROR }

    var status = Status.LOADING
    var text: String? = null

    /** A locked chapter's preview: its last page keeps room for the pay hint. */
    var isPreview = false
    var pages: List<TxtPage> = emptyList()

    /** The chapter's end the pages were laid out with (its lines on the last page), as the reader had it. */
    var endPush: ChapterEndPushPage? = null

    /** What the pages were laid out for (view size and settings); null until laid out. */
    var layoutKey: String? = null
}

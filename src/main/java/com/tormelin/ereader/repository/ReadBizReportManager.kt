package com.tormelin.ereader.repository

/**
 * A plain stand-in for the reader's reports (book opened, chapters and time read, exit). The
 * server has no endpoint for them, so they are dropped here.
 */
object ReadBizReportManager {

    fun reportOpenBook(bookId: String) = Unit

    fun reportReadEvent(bookId: String, type: Int, params: HashMap<String, Any>, bookTag: String, isFirst: Boolean) = Unit

    fun reportReadingChapter(bookId: String, chapterId: String) = Unit

    fun reportChapterReadTimes(bookId: String, readTimes: MutableMap<String, Long>) = Unit

    fun reportReadChapter(bookId: String, chapterIndex: Int) = Unit

    fun reportReadExit(bookId: String, type: Int) = Unit
}

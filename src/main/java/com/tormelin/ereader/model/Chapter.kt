package com.tormelin.ereader.model

import java.io.Serializable

/**
 * One chapter of a book. downloadUrl is the plain-text address of its text; null while the chapter
 * is locked (paid and not bought).
 */
data class Chapter(
    val id: String = "",
    val chapterName: String = "",
    val isFreeChapter: Boolean = false,
    /** Price in coins; 0 is free. */
    val price: Int = 0,
    val downloadUrl: String? = null,
) : Serializable

/**
 * A book's catalog.
 */
data class ChapterListPage(
    val chapters: ArrayList<Chapter>? = null,
) : Serializable

package com.tormelin.ereader.readerengine.page

import android.graphics.Paint

/**
 * Lays a chapter's text into pages; a pure function of the text, the text area's size and the
 * paints.
 *
 * A line of the title takes titleSize x lineSpacing px, a line of text textSize x lineSpacing px;
 * the title is followed by a gap of one text size, each paragraph by half a text size. A line goes
 * on the next page when it would pass the bottom of the area. Lines break at the last space that
 * fits, or inside a word (and anywhere in CJK text) when no space fits.
 */
object PageLayout {

    /** The lines of each page, and where the reserved block starts on the last page (px from the top). */
    class Result(val pages: List<List<TxtLine>>, val reservedTop: Float)

    /**
     * @param lineSpacing the distance from line to line in text sizes, e.g. 1.5
     * @param reserveHeight room to keep free after the text on the last page (the pay hint's), 0 for none
     * @param coveredHeight room at the bottom of the area that lines of text leave free (what covers
     *   the page there); the reserved block may use it
     */
    fun layout(
        title: String,
        text: String,
        titlePaint: Paint,
        textPaint: Paint,
        width: Float,
        height: Float,
        lineSpacing: Float,
        reserveHeight: Float = 0f,
        coveredHeight: Float = 0f,
    ): Result {
        val pages = ArrayList<List<TxtLine>>()
        var page = ArrayList<TxtLine>()
        var y = 0f

        fun place(line: String, isTitle: Boolean, offset: Int, step: Float) {
            if (y + step > height - coveredHeight && page.isNotEmpty()) {
                pages.add(page)
                page = ArrayList()
                y = 0f
            }
            page.add(TxtLine(line, isTitle, y, offset))
            y += step
        }

        val titleStep = titlePaint.textSize * lineSpacing
        val textStep = textPaint.textSize * lineSpacing
        if (title.isNotBlank()) {
            wrap(title.trim(), titlePaint, width).forEach { (_, line) -> place(line, true, -1, titleStep) }
            y += textPaint.textSize
        }
        var paragraphStart = 0
        for (raw in text.split('\n')) {
            val lead = raw.indexOfFirst { !it.isWhitespace() }
            if (lead >= 0) {
                val paragraph = raw.substring(lead).trimEnd()
                wrap(paragraph, textPaint, width).forEach { (start, line) ->
                    place(line, false, paragraphStart + lead + start, textStep)
                }
                y += textPaint.textSize / 2
            }
            paragraphStart += raw.length + 1
        }

        var reservedTop = 0f
        if (reserveHeight > 0f) {
            if (y + reserveHeight > height && page.isNotEmpty()) {
                pages.add(page)
                page = ArrayList()
                y = 0f
            }
            reservedTop = y
        }
        // A page moved on for the reserved place is kept even though it holds no text.
        if (page.isNotEmpty() || pages.isEmpty() || reserveHeight > 0f) {
            pages.add(page)
        }
        return Result(pages, reservedTop)
    }

    /** Breaks [text] into lines no wider than [width]: each line's start in [text] and its text. */
    fun wrap(text: String, paint: Paint, width: Float): List<Pair<Int, String>> {
        val lines = ArrayList<Pair<Int, String>>()
        var start = 0
        while (start < text.length) {
            var end = start
            var lineWidth = 0f
            while (end < text.length) {
                val charWidth = paint.measureText(text, end, end + 1)
                if (lineWidth + charWidth > width && end > start) break
                lineWidth += charWidth
                end++
            }
            if (end < text.length && isWordChar(text[end]) && isWordChar(text[end - 1])) {
                val space = text.lastIndexOf(' ', end - 1)
                if (space > start) end = space + 1
            }
            lines.add(start to text.substring(start, end).trimEnd())
            start = end
            while (start < text.length && text[start] == ' ') start++
        }
        return lines
    }

    /** A character inside a word of a script that puts spaces between words. */
    private fun isWordChar(c: Char) = c.code < 0x2E80 && !c.isWhitespace()
}

package com.tormelin.ereader.web

import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import org.xml.sax.XMLReader

/**
 * Makes each `<c>…</c>` of an HTML string a link: the n-th one calls the listener with id n.
 */
class HtmlFontCTagHandler(private val listener: OnSpanClickListener) : Html.TagHandler {

    private var start = 0
    private var count = 0

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        if (!tag.equals("c", ignoreCase = true)) return
        if (opening) {
            start = output.length
            return
        }
        val id = ++count
        output.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = listener.onSpanClick(widget, id)
        }, start, output.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

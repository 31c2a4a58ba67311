package com.tormelin.ereader.util

import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan

object SpannableStrUtil {

    /**
     * text with its numbers at sizeSp, e.g. the "30" of "30 days left" larger than the words.
     */
    fun buildSpannable(text: String, sizeSp: Int): SpannableString = SpannableString(text).apply {
        Regex("\\d+").findAll(text).forEach {
            setSpan(AbsoluteSizeSpan(sizeSp, true), it.range.first, it.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * text in color; a null text gives an empty one.
     */
    fun buildColoredText(text: String?, color: Int): CharSequence = SpannableString(text ?: "").apply {
        setSpan(ForegroundColorSpan(color), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

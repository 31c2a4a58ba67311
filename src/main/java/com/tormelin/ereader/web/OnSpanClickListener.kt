package com.tormelin.ereader.web

import android.view.View

interface OnSpanClickListener {
    fun onSpanClick(v: View, id: Int)
}

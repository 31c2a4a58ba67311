/*
 * Shortcuts that show a view or take it out of the layout.
 */
package com.tormelin.ereader.core.kt

import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

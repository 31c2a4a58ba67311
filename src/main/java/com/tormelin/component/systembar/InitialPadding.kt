package com.tormelin.component.systembar

/**
 * A view's padding or margins as they were before any insets were applied.
 */
data class InitialPadding(val start: Int, val top: Int, val end: Int, val bottom: Int)

data class InitialMargin(val start: Int, val top: Int, val end: Int, val bottom: Int)

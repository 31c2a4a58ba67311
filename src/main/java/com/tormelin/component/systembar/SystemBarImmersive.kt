package com.tormelin.component.systembar

import android.graphics.Color

/**
 * The page runs behind both bars, which take these colours (transparent unless given).
 */
fun SystemBar.startImmersiveMode(statusBarColor: Int = Color.TRANSPARENT, navigationBarColor: Int = Color.TRANSPARENT) {
    setStatusBarColor(statusBarColor)
    setNavigationBarColor(navigationBarColor)
}

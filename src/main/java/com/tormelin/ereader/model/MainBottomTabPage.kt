package com.tormelin.ereader.model

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import java.io.Serializable

data class MainBottomTabPage(
    val bottomTabInfoList: List<MainBottomTabInfo>? = null,
) : Serializable

/**
 * A bottom tab as the server describes it: icon URLs (Lottie zips when dynamic) and title colours.
 */
data class MainBottomTabInfo(
    val type: Int = 0,
    val title: String = "",
    val normalIcon: String = "",
    val selectedIcon: String = "",
    val normalIconIsDynamic: Boolean = false,
    val selectedIconIsDynamic: Boolean = false,
    val titleDefaultColor: String = "",
    val titleSelectedColor: String = "",
) : Serializable

/**
 * A bottom tab ready to show.
 */
data class LocalBottomTabItem(
    val type: Int,
    val title: String,
    val titleColor: ColorStateList,
    val normalIcon: Drawable?,
    val selectedIcon: Drawable?,
)

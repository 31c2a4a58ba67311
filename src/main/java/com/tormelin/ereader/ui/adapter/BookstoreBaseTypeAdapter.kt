/*
 * Base for bookstore list adapters that picks text colors and drawable resources by whether night
 * theme is on. Each resolver in the companion maps isNightThemeMode to a night or day value. A
 * matching lazy field caches that value the first time its public getter is called. Because
 * isNightThemeMode is a constructor val, each choice is made once per adapter and never goes
 * stale. createGradientBackground builds a rounded two-color drawable from color strings, falling
 * back to white for a blank end color.
 */
package com.tormelin.ereader.ui.adapter

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import androidx.annotation.LayoutRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.kt.getDp
import com.tormelin.ereader.core.util.ImageUtil

abstract class BookstoreBaseTypeAdapter<T>(
    val isNightThemeMode: Boolean,
    @LayoutRes layoutResId: Int
) : BaseQuickAdapter<T, BaseViewHolder>(layoutResId) {

    companion object {
        /**
         * Tag text uses the same day/night pair as resolvePriceColor.
         */
        private fun resolveTagColor(adapter: BookstoreBaseTypeAdapter<*>): Int {
            return if (adapter.isNightThemeMode) Color.parseColor("#8c1e55") else Color.parseColor("#ea328d")
        }

        private fun resolveTagBackground(adapter: BookstoreBaseTypeAdapter<*>): Int {
            return if (adapter.isNightThemeMode) {
                R.drawable.bookstore_item_type_list_item_tag_bg_night
            } else {
                R.drawable.bookstore_item_type_list_item_tag_bg
            }
        }

        /**
         * Color.parseColor reads eight hex digits as #AARRGGBB, so "#61ffffff" is white at alpha
         * 0x61, about 38% opacity. Author and count colors use this same pair.
         */
        private fun resolveDescColor(adapter: BookstoreBaseTypeAdapter<*>): Int {
            return if (adapter.isNightThemeMode) Color.parseColor("#61ffffff") else Color.parseColor("#999999")
        }

        private fun resolveGiftIcon(adapter: BookstoreBaseTypeAdapter<*>): Int {
            return if (adapter.isNightThemeMode) R.drawable.bookstore_item_type_a9_list_item_gift_icon_night else R.drawable.bookstore_item_type_a9_list_item_gift_icon
        }

        private fun resolvePriceColor(adapter: BookstoreBaseTypeAdapter<*>): Int {
            return if (adapter.isNightThemeMode) Color.parseColor("#8c1e55") else Color.parseColor("#ea328d")
        }

        private fun resolveCoinIcon(adapter: BookstoreBaseTypeAdapter<*>): Int {
            return if (adapter.isNightThemeMode) R.drawable.bookstore_item_type_a9_list_item_coin_icon_night else R.drawable.bookstore_item_type_a9_list_item_coin_icon
        }

        /**
         * At alpha 0xde, the night title is white at about 87% opacity.
         */
        private fun resolveTitleColor(adapter: BookstoreBaseTypeAdapter<*>): Int {
            return if (adapter.isNightThemeMode) Color.parseColor("#deffffff") else Color.parseColor("#333333")
        }

        private fun resolveAuthorColor(adapter: BookstoreBaseTypeAdapter<*>): Int {
            return if (adapter.isNightThemeMode) Color.parseColor("#61ffffff") else Color.parseColor("#999999")
        }

        private fun resolveCountColor(adapter: BookstoreBaseTypeAdapter<*>): Int {
            return if (adapter.isNightThemeMode) Color.parseColor("#61ffffff") else Color.parseColor("#999999")
        }
    }

    /**
     * Each lazy runs its resolver only on first access, after construction, so isNightThemeMode is
     * already set. Kotlin's default lazy is synchronized, so concurrent first reads still compute
     * once.
     */
    private val countColorLazy: Lazy<Int> = lazy { resolveCountColor(this) }
    private val authorColorLazy: Lazy<Int> = lazy { resolveAuthorColor(this) }
    private val titleColorLazy: Lazy<Int> = lazy { resolveTitleColor(this) }
    private val coinIconLazy: Lazy<Int> = lazy { resolveCoinIcon(this) }
    private val priceColorLazy: Lazy<Int> = lazy { resolvePriceColor(this) }
    private val giftIconLazy: Lazy<Int> = lazy { resolveGiftIcon(this) }
    private val descColorLazy: Lazy<Int> = lazy { resolveDescColor(this) }
    private val tagBackgroundLazy: Lazy<Int> = lazy { resolveTagBackground(this) }
    private val tagColorLazy: Lazy<Int> = lazy { resolveTagColor(this) }

    /**
     * Subclasses read resources through these getters rather than calling the resolvers, so each
     * value is computed at most once.
     */
    fun getCountColor(): Int = countColorLazy.value
    fun getAuthorColor(): Int = authorColorLazy.value
    fun getTitleColor(): Int = titleColorLazy.value
    fun getCoinIcon(): Int = coinIconLazy.value
    fun getPriceColor(): Int = priceColorLazy.value
    fun getGiftIcon(): Int = giftIconLazy.value
    fun getDescColor(): Int = descColorLazy.value
    fun getTagBackground(): Int = tagBackgroundLazy.value
    fun getTagColor(): Int = tagColorLazy.value


    fun createGradientBackground(startColorStr: String, endColorStr: String): GradientDrawable {
        // The corner radius is 4 passed through getDp.
        val radius = 4.getDp()

        // Only the end color is checked for blank. Example: ("#ff0000", " ") gives red to white. A
        // blank or malformed start string makes Color.parseColor throw IllegalArgumentException.
        return ImageUtil.createGradientDrawable(Color.parseColor(startColorStr),
            if (endColorStr.isBlank()) Color.WHITE else Color.parseColor(endColorStr)
            , radius)
    }
}

/*
 * Supplies one fragment per bookstore tab to a ViewPager, choosing the fragment class from the
 * tab's channelType. instantiateItem attaches the status-bar color listener to channel fragments
 * and caches each live fragment by position. destroyItem removes that cache entry and detaches the
 * listener. setPrimaryItem records the fragment currently shown, which isCurrentChannelSelected
 * then queries. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the primary page reaches the
 * resumed state.
 */
package com.tormelin.ereader.ui.adapter

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.tormelin.ereader.model.LocalBookstoreTabItem
import com.tormelin.ereader.ui.fragment.BookstoreCategoryFragment
import com.tormelin.ereader.ui.fragment.BookstoreChannelFragment
import com.tormelin.ereader.ui.fragment.BookstoreFragment
import com.tormelin.ereader.ui.fragment.BookstoreRankFragment

class BookstorePagerAdapter(
    val tabList: ArrayList<LocalBookstoreTabItem>,
    private val schemeId: Int,
    private val onCustomStatusBarColorListener: BookstoreFragment.OnCustomStatusBarColorListener,
    fm: FragmentManager
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Keyed by page position: entries are added in instantiateItem and removed in destroyItem.
     */
    private val fragmentCache = SparseArray<Fragment>()
    /**
     * Null until setPrimaryItem first runs, or when the primary object is not a Fragment.
     */
    private var primaryFragment: Fragment? = null

    val isCurrentChannelSelected: Boolean
        get() {
            // False when no page has become primary yet or when the current page is a category or
            // rank fragment.
            val fragment = primaryFragment as? BookstoreChannelFragment
            return fragment != null && fragment.isChannelSelected
        }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        fragmentCache.remove(position)
        try {
            // 页面销毁时，清除频道Fragment的状态栏颜色回调
            val fragment = obj as Fragment
            if (fragment is BookstoreChannelFragment) {
                fragment.statusBarColorListener = null
            }
        } catch (ignored: Exception) {
        }
        super.destroyItem(container, position, obj)
    }

    override fun getCount(): Int {
        return tabList.size
    }

    override fun getItem(position: Int): Fragment {
        // channelType 2 gives a category page and 3 a rank page. Every other value, including
        // unknown ones, falls through to a channel page that also gets schemeId and extData.
        return when (tabList[position].channelType) {
            2 -> BookstoreCategoryFragment.newInstance(tabList[position].channelId)
            3 -> BookstoreRankFragment.newInstance(tabList[position].channelId)
            else -> BookstoreChannelFragment.newInstance(
                tabList[position].channelId,
                schemeId,
                tabList[position].extData
            )
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The listener is set here rather than in getItem, so it also reaches fragments that super
        // returns without calling getItem.
        val fragment = super.instantiateItem(container, position) as Fragment
        if (fragment is BookstoreChannelFragment) {
            fragment.statusBarColorListener = onCustomStatusBarColorListener
        }
        fragmentCache.put(position, fragment)
        return fragment
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        // Super runs first so the base adapter finishes its own primary-item handling before the
        // fragment is recorded.
        super.setPrimaryItem(container, position, `object`)
        var fragment: Fragment? = null
        try {
            fragment = `object` as Fragment
        } catch (e: Exception) {
        }
        primaryFragment = fragment
    }
}

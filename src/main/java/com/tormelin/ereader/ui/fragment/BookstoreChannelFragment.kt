package com.tormelin.ereader.ui.fragment

import androidx.fragment.app.Fragment

/**
 * Placeholder until the channel page comes: an empty page.
 */
class BookstoreChannelFragment : Fragment() {

    var statusBarColorListener: BookstoreFragment.OnCustomStatusBarColorListener? = null

    val isChannelSelected: Boolean = false

    companion object {
        fun newInstance(channelId: String, schemeId: Int, extData: String) = BookstoreChannelFragment()
    }
}

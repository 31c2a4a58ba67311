package com.tormelin.ereader.ui.fragment

import androidx.fragment.app.Fragment

/**
 * Placeholder until the rank page comes: an empty page.
 */
class BookstoreRankFragment : Fragment() {

    companion object {
        fun newInstance(channelId: String) = BookstoreRankFragment()
    }
}

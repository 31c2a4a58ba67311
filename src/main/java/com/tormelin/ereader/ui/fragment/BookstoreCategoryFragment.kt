package com.tormelin.ereader.ui.fragment

import androidx.fragment.app.Fragment

/**
 * Placeholder until the category page comes: an empty page.
 */
class BookstoreCategoryFragment : Fragment() {

    companion object {
        fun newInstance(channelId: String) = BookstoreCategoryFragment()
    }
}

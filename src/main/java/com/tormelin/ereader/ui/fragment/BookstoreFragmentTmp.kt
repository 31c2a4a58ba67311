// TEMPORARY (branch i12b): BookstoreFragment.kt (branch i12a) is out of this branch's build; this
// copy of its nested OnCustomStatusBarColorListener lets the channel page and BookstorePagerAdapter
// compile. DELETE THIS FILE AT MERGE.
package com.tormelin.ereader.ui.fragment

class BookstoreFragment {
    interface OnCustomStatusBarColorListener {
        fun onStatusBarColorChanged(enable: Boolean, colorInt: Int)
    }
}

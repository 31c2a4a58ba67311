package com.tormelin.ereader.ui.fragment

import com.tormelin.ereader.util.WatchAdTaskFreezeManager

/**
 * The reader's watch-ad task dialog, in its shortest form: the reader's ads fill it in.
 */
class ReadPagePopupTaskDialogFragment : ReaderTipDialogFragment() {

    internal var freezeManager: WatchAdTaskFreezeManager? = null

    override fun onBindViews() {}

    companion object {
        fun newInstance(freezeManager: WatchAdTaskFreezeManager) =
            ReadPagePopupTaskDialogFragment().also { it.freezeManager = freezeManager }
    }
}

package com.tormelin.ereader.ui.fragment

import android.content.DialogInterface
import android.view.View
import com.tormelin.app.ereader.R

/**
 * Says that the reader's watch-ad task may be done again (shortest form; the reader's ads fill it
 * in). The listener hears when the dialog goes away.
 */
class ReadPageCoolingFinishedFragment : ReaderTipDialogFragment() {

    private var info: String? = null
    private var listener: (() -> Unit)? = null

    override fun onBindViews() {
        setTitleText(getString(R.string.read_page_cooling_finished_title))
        messageView.text = info ?: ""
        cancelBtn.visibility = View.GONE
    }

    fun setOnCoolingFinishedListener(listener: () -> Unit) {
        this.listener = listener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.invoke()
    }

    companion object {
        fun newInstance(info: String?) = ReadPageCoolingFinishedFragment().also { it.info = info }
    }
}

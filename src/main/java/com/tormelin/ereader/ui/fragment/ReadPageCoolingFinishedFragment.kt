package com.tormelin.ereader.ui.fragment

import android.content.DialogInterface
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.app.ereader.R

/**
 * Says that the reader's watch-ad task may be done again; its button opens the task's dialog. The
 * listener hears when the dialog goes away.
 */
class ReadPageCoolingFinishedFragment : ReaderTipDialogFragment() {

    private var info: String? = null
    private var listener: (() -> Unit)? = null

    override fun onBindViews() {
        setTitleText(getString(R.string.read_page_cooling_finished_title))
        messageView.text = info ?: ""
        confirmBtn.setText(R.string.read_page_cooling_finished_watch)
        confirmBtn.setOnClickListener {
            dismissAllowingStateLoss()
            LiveEventBus.get<Unit>("showReadPagePopupTaskDialogFromCoolingFinished").post(Unit)
        }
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

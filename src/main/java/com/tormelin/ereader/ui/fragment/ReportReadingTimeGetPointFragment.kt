package com.tormelin.ereader.ui.fragment

import android.view.View
import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.ReadGetPointTask

/**
 * Tells the reader that reading time has earned a reward.
 */
class ReportReadingTimeGetPointFragment : ReaderTipDialogFragment() {

    private var task: ReadGetPointTask? = null

    override fun onBindViews() {
        setTitleText(getString(R.string.reading_time_get_point_title))
        cancelBtn.visibility = View.GONE
        confirmBtn.setText(R.string.reading_time_get_point_go)
        messageView.text = task?.desc
    }

    /** Replaces the task shown by a dialog already open. */
    fun setTask(task: ReadGetPointTask) {
        this.task = task
        if (view != null) messageView.text = task.desc
    }

    companion object {
        fun newInstance(task: ReadGetPointTask) = ReportReadingTimeGetPointFragment().also { it.task = task }
    }
}

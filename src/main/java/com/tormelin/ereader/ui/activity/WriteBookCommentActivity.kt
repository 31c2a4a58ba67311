/*
 * Takes a comment for the book id passed by start and sends it with
 * BookRepository.commitBookComment from a coroutine. Blank input is refused with a toast, and the
 * send button is disabled while the request is out. The answer either closes the screen after a
 * confirmation toast, or re-enables the button and shows the error's message.
 */
package com.tormelin.ereader.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.core.util.ToastUtil
import com.tormelin.ereader.repository.BookRepository
import kotlinx.coroutines.launch

/**
 * Writes a comment on a book: the text is sent to the server, and the screen closes once it is in.
 */
class WriteBookCommentActivity : BaseBizActivity() {

    override fun getLayoutResId() = R.layout.activity_write_book_comment

    override fun doOnCreated(savedInstanceState: Bundle?) {
        // A missing extra leaves an empty book id, which is still sent.
        val bookId = intent.getStringExtra(BOOK_ID) ?: ""
        findViewById<TextView>(R.id.titleView).setText(R.string.read_write_comment)
        findViewById<View>(R.id.backBtn).setOnClickListener { finish() }
        val inputView = findViewById<EditText>(R.id.commentInputView)
        val sendBtn = findViewById<View>(R.id.sendBtn)
        sendBtn.setOnClickListener {
            // Trimmed, so a comment made only of spaces is refused and the text sent has no outer
            // whitespace.
            val content = inputView.text.toString().trim()
            if (content.isEmpty()) {
                ToastUtil.showToast(this, R.string.write_comment_empty)
                return@setOnClickListener
            }
            // One request at a time: the button stays off until the answer is back.
            sendBtn.isEnabled = false
            launch {
                when (val result = BookRepository.commitBookComment(bookId, content)) {
                    is RequestResult.Success -> {
                        // Closing only after success keeps the typed text on screen when sending
                        // fails.
                        ToastUtil.showToast(this@WriteBookCommentActivity, R.string.write_comment_sent)
                        finish()
                    }
                    is RequestResult.Error -> {
                        // Enabled again so the same text can be sent once more.
                        sendBtn.isEnabled = true
                        ToastUtil.showToast(this@WriteBookCommentActivity, result.exception?.message)
                    }
                }
            }
        }
    }

    companion object {
        private const val BOOK_ID = "bookId"

        fun start(activity: Activity, bookId: String) {
            activity.startActivity(Intent(activity, WriteBookCommentActivity::class.java).putExtra(BOOK_ID, bookId))
        }
    }
}

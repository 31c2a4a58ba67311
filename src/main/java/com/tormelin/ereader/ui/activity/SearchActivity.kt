/*
 * Searches by fetching the whole book list from BookRepository on each tap of the search button.
 * It keeps, on the client, the books whose name contains the trimmed input, ignoring case. show
 * always replaces results and the ListView adapter together, so a tapped position indexes results.
 * The message view appears only when the list is empty, and it names the reason: no keyword, no
 * match or a failed request.
 */
package com.tormelin.ereader.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.tormelin.app.ereader.R
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.model.BookBasicInfo
import com.tormelin.ereader.model.ReadIntentionData
import com.tormelin.ereader.repository.BookRepository
import kotlinx.coroutines.launch

/**
 * The bookstore's search: the books of the server's list (book/list) whose title holds the typed
 * text; a result opens that book in the reader.
 */
class SearchActivity : BaseBizActivity() {

    private lateinit var inputView: EditText
    private lateinit var messageView: TextView
    private lateinit var listView: ListView
    private var results = listOf<BookBasicInfo>()

    override fun getLayoutResId() = R.layout.activity_search

    override fun doOnCreated(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.titleView).setText(R.string.search_title)
        findViewById<View>(R.id.backBtn).setOnClickListener { finish() }
        inputView = findViewById(R.id.searchInputView)
        messageView = findViewById(R.id.searchMessageView)
        listView = findViewById(R.id.searchResultListView)
        // Trimmed, so input made only of spaces counts as empty.
        findViewById<View>(R.id.searchBtn).setOnClickListener { search(inputView.text.toString().trim()) }
        listView.setOnItemClickListener { _, _, position, _ ->
            val book = results[position]
            // The search stays open, so Back from the reader returns to these results.
            ReadBookActivity.startReadBook(this, ReadIntentionData(book.bookId, book.bookName, 0, 0), from = from)
        }
    }

    /**
     * Read from the intent at each use; empty when the extra is absent.
     */
    private val from get() = intent.getStringExtra(FROM).orEmpty()

    private fun search(keyword: String) {
        if (keyword.isEmpty()) {
            // An empty keyword clears the results without making a request.
            show(emptyList(), R.string.search_empty_keyword)
            return
        }
        lifecycleScope.launch {
            // For example, the keyword "night" matches "Midnight Tales". A success with no value
            // counts as no match.
            when (val result = BookRepository.getBookList()) {
                is RequestResult.Success -> show(
                    result.value?.books.orEmpty().filter { it.bookName.contains(keyword, ignoreCase = true) },
                    R.string.search_no_result
                )
                is RequestResult.Error -> show(emptyList(), R.string.search_failed)
            }
        }
    }

    /** Shows the books found, or the message when there are none. */
    private fun show(books: List<BookBasicInfo>, emptyMessage: Int) {
        results = books
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, books.map { it.bookName })
        messageView.visibility = if (books.isEmpty()) View.VISIBLE else View.GONE
        // The text is set even when results are shown, while the view stays hidden.
        messageView.setText(emptyMessage)
    }

    companion object {
        private const val FROM = "from"

        /** Opens the search; from names the page it was opened from, passed on to the reader. */
        fun startSearch(ctx: Context?, from: String) {
            ctx?.startActivity(Intent(ctx, SearchActivity::class.java).putExtra(FROM, from))
        }
    }
}

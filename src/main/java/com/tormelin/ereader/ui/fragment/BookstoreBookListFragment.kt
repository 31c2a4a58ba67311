/*
 * Base class for bookstore tabs that show a flat list of (tag, book) rows. Subclasses supply
 * loadRows. onViewCreated wires the adapter, starts the load in the view's lifecycle scope, and
 * then shows either the rows or the empty view. A row tap opens the reader for that book, with
 * both numbers in ReadIntentionData set to 0.
 */
package com.tormelin.ereader.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.BookstoreChannelBook
import com.tormelin.ereader.model.ReadIntentionData
import com.tormelin.ereader.ui.activity.ReadBookActivity
import com.tormelin.ereader.ui.adapter.BookstoreBookListAdapter
import kotlinx.coroutines.launch

/**
 * A bookstore tab that lists books, each with its tag; a book opens the reader at its first
 * chapter.
 */
abstract class BookstoreBookListFragment : Fragment(R.layout.fragment_bookstore_page) {

    /**
     * A missing ARG_CHANNEL_ID becomes an empty id rather than an error, but requireArguments
     * throws if no arguments were set, so subclasses are created through their newInstance.
     */
    protected val channelId: String get() = requireArguments().getString(ARG_CHANNEL_ID).orEmpty()

    /** The rows (tag, book) of channelId's page; null when it can't be had. */
    protected abstract suspend fun loadRows(): List<Pair<String, BookstoreChannelBook>>?

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = BookstoreBookListAdapter()
        adapter.setOnItemClickListener { _, _, position ->
            val book = adapter.getItem(position)?.second ?: return@setOnItemClickListener
            ReadBookActivity.startReadBook(context, ReadIntentionData(book.bookId, book.bookName, 0, 0), fromBookstore = true)
        }
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // The load runs in viewLifecycleOwner's scope, so it is cancelled when the view is
        // destroyed. A null result leaves the list empty and shows the empty view.
        viewLifecycleOwner.lifecycleScope.launch {
            val rows = loadRows()
            adapter.setNewData(rows)
            view.findViewById<TextView>(R.id.emptyView).visibility = if (rows.isNullOrEmpty()) View.VISIBLE else View.GONE
        }
    }

    companion object {
        const val ARG_CHANNEL_ID = "channelId"
    }
}

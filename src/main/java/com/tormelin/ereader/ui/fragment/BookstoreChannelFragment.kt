package com.tormelin.ereader.ui.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.model.BookstoreChannelBook
import com.tormelin.ereader.model.BookstoreChannelPage
import com.tormelin.ereader.model.ReadIntentionData
import com.tormelin.ereader.repository.BookRepository
import com.tormelin.ereader.repository.BookstoreRepository
import com.tormelin.ereader.ui.activity.ReadBookActivity
import com.tormelin.ereader.ui.adapter.BookstoreTypeAdapter
import com.tormelin.ereader.util.NdActionUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A channel tab of the bookstore: the channel's cards (bookStore/getChannelDetails). A book opens
 * the reader at its first chapter, a link goes through the link router, and while the page is the
 * one shown its top-bar colour goes to statusBarColorListener.
 */
class BookstoreChannelFragment : Fragment(R.layout.fragment_bookstore_page) {

    companion object {
        private const val ARG_CHANNEL_ID = "channelId"
        private const val ARG_SCHEME_ID = "schemeId"
        private const val ARG_EXT_DATA = "extData"

        fun newInstance(channelId: String, schemeId: Int, extData: String?) = BookstoreChannelFragment().apply {
            arguments = bundleOf(ARG_CHANNEL_ID to channelId, ARG_SCHEME_ID to schemeId, ARG_EXT_DATA to extData)
        }
    }

    var statusBarColorListener: BookstoreFragment.OnCustomStatusBarColorListener? = null

    /** True while this channel is the page shown (resumed). */
    val isChannelSelected: Boolean get() = isResumed

    private var page: BookstoreChannelPage? = null

    private val typeAdapter: BookstoreTypeAdapter = BookstoreTypeAdapter(false, object : BookstoreTypeAdapter.OnTypeItemListener {
        override fun onBookClick(position: Int, book: BookstoreChannelBook, books: List<BookstoreChannelBook>) {
            ReadBookActivity.startReadBook(context, ReadIntentionData(book.bookId, book.bookName, 0, 0), fromBookstore = true)
        }

        // The card shows the chosen book itself; the page has nothing to add.
        override fun onBookSelected(book: BookstoreChannelBook) {}

        // The card clears the chapter's text right after asking, so the text comes in a later
        // turn of the main thread, even when it is at hand at once.
        override fun onDownloadRequested(bookId: String, url: String) {
            lifecycleScope.launch(Dispatchers.Main) {
                BookRepository.downloadChapterText(url)?.let { typeAdapter.showFirstChapter(bookId, it) }
            }
        }

        // The card shows the focused book itself; the page has nothing to add.
        override fun onBookFocused(book: BookstoreChannelBook) {}

        override fun onLinkClick(link: String) {
            NdActionUtil.openAction(context, link)
        }
    })

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = typeAdapter
        val args = requireArguments()
        viewLifecycleOwner.lifecycleScope.launch {
            val result = BookstoreRepository.getChannel(
                args.getString(ARG_CHANNEL_ID).orEmpty(), args.getInt(ARG_SCHEME_ID), args.getString(ARG_EXT_DATA)
            )
            page = (result as? RequestResult.Success)?.value
            typeAdapter.setNewData(page?.items)
            view.findViewById<TextView>(R.id.emptyView).visibility =
                if (page?.items.isNullOrEmpty()) View.VISIBLE else View.GONE
            reportStatusBarColor()
        }
    }

    override fun onResume() {
        super.onResume()
        reportStatusBarColor()
    }

    /** Only the page shown sets the top bar: its colour, or the normal bar when it has none. */
    private fun reportStatusBarColor() {
        val loaded = page ?: return
        if (!isResumed) return
        val color = loaded.statusBarColor
        if (color.isNullOrBlank()) {
            statusBarColorListener?.onStatusBarColorChanged(false, Color.WHITE)
        } else {
            statusBarColorListener?.onStatusBarColorChanged(true, Color.parseColor(color))
        }
    }
}

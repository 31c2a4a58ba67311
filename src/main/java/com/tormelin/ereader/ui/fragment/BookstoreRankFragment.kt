/*
 * Fills the rank tab from BookstoreRepository.getRank; a result that is not Success gives null,
 * which the base class shows as the empty view.
 */
package com.tormelin.ereader.ui.fragment

import androidx.core.os.bundleOf
import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.model.BookstoreChannelBook
import com.tormelin.ereader.repository.BookstoreRepository

/**
 * The rank tab (bookstore/rank): the ranked books, each tagged with its place.
 */
class BookstoreRankFragment : BookstoreBookListFragment() {

    override suspend fun loadRows(): List<Pair<String, BookstoreChannelBook>>? {
        val page = (BookstoreRepository.getRank(channelId) as? RequestResult.Success)?.value ?: return null
        // Places count from 1, so the third book gets bookstore_rank_place formatted with 3.
        // getString needs the fragment attached, which holds inside the view lifecycle scope where
        // loadRows runs.
        return page.books.mapIndexed { index, book -> getString(R.string.bookstore_rank_place, index + 1) to book }
    }

    companion object {
        fun newInstance(channelId: String) = BookstoreRankFragment().apply {
            arguments = bundleOf(ARG_CHANNEL_ID to channelId)
        }
    }
}

/*
 * Fills the category tab from BookstoreRepository.getCategoryList; any result other than Success
 * yields null, which the base class shows as the empty view.
 */
package com.tormelin.ereader.ui.fragment

import androidx.core.os.bundleOf
import com.tormelin.ereader.core.business.http.RequestResult
import com.tormelin.ereader.model.BookstoreChannelBook
import com.tormelin.ereader.repository.BookstoreRepository

/**
 * The category tab (bookstore/category): every category's books, each tagged with its category.
 */
class BookstoreCategoryFragment : BookstoreBookListFragment() {

    override suspend fun loadRows(): List<Pair<String, BookstoreChannelBook>>? {
        val page = (BookstoreRepository.getCategoryList(channelId) as? RequestResult.Success)?.value ?: return null
        // Flattens categories in order. For example, category A with books x and y, then B with z,
        // gives (A, x), (A, y), (B, z). A category with no books adds no rows.
        return page.categoryList.flatMap { category -> category.books.map { category.categoryName to it } }
    }

    companion object {
        fun newInstance(channelId: String) = BookstoreCategoryFragment().apply {
            arguments = bundleOf(ARG_CHANNEL_ID to channelId)
        }
    }
}

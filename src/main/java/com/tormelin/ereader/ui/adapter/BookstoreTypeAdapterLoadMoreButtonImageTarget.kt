/*
 * Coil target that sets a loaded image as the right-hand compound drawable of the TextView, at its
 * intrinsic size, using the adapter context's resources. runCatching swallows any failure.
 */
package com.tormelin.ereader.ui.adapter

import android.widget.TextView
import coil3.Image
import coil3.asDrawable
import coil3.target.Target

class BookstoreTypeAdapterLoadMoreButtonImageTarget(
    private val view: TextView,
    private val adapter: BookstoreTypeAdapter
) : Target {

    override fun onSuccess(result: Image) {
        runCatching {
            view.setCompoundDrawablesWithIntrinsicBounds(
                null, null,
                result.asDrawable(adapter.getAdapterContext().resources), null
            )
        }
    }
}

package com.tormelin.ereader.ui.dialog

import android.content.Context
import com.tormelin.ereader.model.FullBook
import com.tormelin.ereader.widget.ReaderBaseDialog

/**
 * The offer to buy a whole book, in its shortest form: the book's name and price, and a confirm
 * that asks the listener to buy. Buying itself comes with the reader's purchases.
 */
class BuyFullBookDialog(context: Context, @Suppress("UNUSED_PARAMETER") enableNightTheme: Boolean) :
    ReaderBaseDialog(context) {

    interface OnBuyFullBookListener {
        fun onRecharge()
        fun onBuy()
    }

    fun setFullBook(fullBook: FullBook) {
        setTitle(fullBook.name)
        messageView.text = fullBook.fullPrice.toString()
    }

    fun setOnBuyFullBookListener(listener: OnBuyFullBookListener) {
        confirmBtn.setOnClickListener { listener.onBuy() }
    }
}

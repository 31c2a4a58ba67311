package com.tormelin.ereader.ui.activity

import android.content.Context
import androidx.appcompat.app.AppCompatActivity

/**
 * Placeholder until the search screen comes: opening it does nothing yet.
 */
class SearchActivity : AppCompatActivity() {

    companion object {
        fun startSearch(ctx: Context?, from: String) {
        }
    }
}

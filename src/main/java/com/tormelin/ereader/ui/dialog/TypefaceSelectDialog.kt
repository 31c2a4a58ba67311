package com.tormelin.ereader.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.tormelin.app.ereader.R
import com.tormelin.ereader.sharedprefs.AppPreferencesHelper

/**
 * Picks the reader's font from the system's families; the choice is kept in the app's
 * preferences under [KEY_READ_TYPEFACE] (an index into [FAMILIES]) and the listener is told.
 */
class TypefaceSelectDialog(context: Context) {

    fun interface OnTypefaceSelectListener {
        fun onTypefaceSelected()
    }

    private var listener: OnTypefaceSelectListener? = null

    private val dialog = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        .setTitle(R.string.typeface_select_title)
        .setSingleChoiceItems(
            NAMES.map { context.getString(it) }.toTypedArray(),
            AppPreferencesHelper.getPreferences().getInt(KEY_READ_TYPEFACE, 0),
        ) { dialog, which ->
            AppPreferencesHelper.getPreferences().putInt(KEY_READ_TYPEFACE, which)
            dialog.dismiss()
            listener?.onTypefaceSelected()
        }
        .create()

    fun setOnTypefaceSelectListener(listener: OnTypefaceSelectListener) {
        this.listener = listener
    }

    fun show() = dialog.show()

    companion object {
        const val KEY_READ_TYPEFACE = "readTypeface"

        /** The font families by the index kept under [KEY_READ_TYPEFACE]. */
        val FAMILIES = listOf("sans-serif", "serif", "monospace")

        private val NAMES = listOf(
            R.string.typeface_default,
            R.string.typeface_serif,
            R.string.typeface_monospace,
        )
    }
}

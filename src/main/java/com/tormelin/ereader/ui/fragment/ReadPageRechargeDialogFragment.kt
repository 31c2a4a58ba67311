package com.tormelin.ereader.ui.fragment

import androidx.fragment.app.DialogFragment

/**
 * The reader's half-screen recharge dialog, in its shortest form: the reader's purchases fill it
 * in. The reader only looks for it among its fragments.
 */
class ReadPageRechargeDialogFragment : DialogFragment()

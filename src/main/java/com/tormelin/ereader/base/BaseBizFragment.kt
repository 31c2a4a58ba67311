package com.tormelin.ereader.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tormelin.component.systembar.SystemBar

/**
 * Base of the app's pages inside a screen, like BaseBizActivity: inflates the layout, then hands
 * the view over to doOnViewCreated. mSystemBar is the bars of the activity the page is in.
 */
abstract class BaseBizFragment : Fragment() {

    protected lateinit var mSystemBar: SystemBar

    abstract fun getLayoutResId(): Int

    abstract fun doOnViewCreated(rootView: View, savedInstanceState: Bundle?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(getLayoutResId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mSystemBar = SystemBar.build(requireActivity())
        doOnViewCreated(view, savedInstanceState)
    }

    fun <T : ViewModel> getViewModel(modelClass: Class<T>): T = ViewModelProvider(this)[modelClass]
}

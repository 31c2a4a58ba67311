package com.tormelin.ereader.base

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tormelin.component.systembar.SystemBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Base of the app's screens: sets the layout, hands over to doOnCreated, then, unless the page has
 * finished, sets the system bars (which may use the views doOnCreated has bound).
 * Coroutines launched on the activity are cancelled when it is destroyed.
 */
abstract class BaseBizActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    protected lateinit var mSystemBar: SystemBar

    abstract fun getLayoutResId(): Int

    abstract fun doOnCreated(savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        afterSuperOnCreate(savedInstanceState)
        setContentView(getLayoutResId())
        mSystemBar = SystemBar.build(this)
        doOnCreated(savedInstanceState)
        if (!isFinishing) initSystemBar()
    }

    /** Runs right after the framework's onCreate, before the layout is set. */
    open fun afterSuperOnCreate(savedInstanceState: Bundle?) {
    }

    /**
     * White bars with dark icons unless a page says otherwise.
     */
    open fun initSystemBar() {
        mSystemBar.setStatusBarColor(Color.WHITE)
        mSystemBar.setNavigationBarColor(Color.WHITE)
        mSystemBar.setStatusBarTextColorDark(true)
        mSystemBar.setNavigationBarTextColorDark(true)
    }

    fun <T : ViewModel> getViewModel(modelClass: Class<T>): T = ViewModelProvider(this)[modelClass]

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }
}

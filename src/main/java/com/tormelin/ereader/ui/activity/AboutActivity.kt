/*
 * Shows the about screen. It binds the layout's views, pads the root and toolbar by the system bar
 * insets and fills in the version name and code. The QQ row is hidden when `CDConfigs.isAbroad()`
 * is true, and tapping the clear-cache row starts `ClearReadCacheTask` on the IO dispatcher.
 * Twenty taps on the version text within 30 seconds reveal the version code view. The insets
 * listener installed in `doOnCreated` is removed again in `onDestroy`.
 */
package com.tormelin.ereader.ui.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

import com.tormelin.app.ereader.R
import com.tormelin.component.systembar.InitialMargin
import com.tormelin.component.systembar.InitialPadding
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.util.AppUtil
import com.tormelin.ereader.util.AppBizUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AboutActivity : BaseBizActivity(), View.OnClickListener {

    lateinit var versionCodeView: TextView

    lateinit var versionView: TextView

    lateinit var iconView: ImageView

    lateinit var clearReadCacheView: View

    lateinit var dividerClearReadCacheView: View

    lateinit var qqView: View

    lateinit var dividerQQView: View

    lateinit var titleView: TextView

    lateinit var backBtn: ImageView

    lateinit var commonToolbarRootView: View

    lateinit var rootView: View

    //开发者模式按钮记录用
    private var clickTimes = LongArray(20)

    companion object {
        // Returns without starting anything when the context is null.
        fun start(context: Context?) {
            if (context == null) return
            val intent = Intent(context, AboutActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutResId() = R.layout.activity_about

    override fun doOnCreated(savedInstanceState: Bundle?) {
        rootView = findViewById(R.id.rootView)
        commonToolbarRootView = findViewById(R.id.commonToolbarRootView)
        backBtn = findViewById(R.id.backBtn)
        titleView = findViewById(R.id.titleView)
        dividerQQView = findViewById(R.id.dividerQQView)
        qqView = findViewById(R.id.qqView)

        dividerClearReadCacheView = findViewById(R.id.dividerClearReadCacheView)
        clearReadCacheView = findViewById(R.id.clearReadCacheView)

        iconView = findViewById(R.id.iconView)
        versionView = findViewById(R.id.versionView)
        versionCodeView = findViewById(R.id.versionCodeView)

        // The root gets the bottom system-window inset and the toolbar gets the top inset, so
        // content clears the navigation bar and the title clears the status bar.
        rootView.doOnApplyWindowInsets { compat: WindowInsetsCompat, padding: InitialPadding, margin: InitialMargin ->
            rootView.updatePadding(
                bottom = compat.systemWindowInsetBottom
            )
            commonToolbarRootView.updatePadding(
                top = compat.systemWindowInsetTop
            )
        }

        backBtn.setOnClickListener(this)
        titleView.text = getString(R.string.about_us)
        versionView.text = AppBizUtils.formatVersion(
            this,
            R.string.app_version_prefix,
            AppUtil.getVersionName(this)
        )
        versionView.setOnClickListener {
            onVersionViewTapped()
        }
        // The code text is filled in here, but `onVersionViewTapped` is what makes this view
        // visible.
        versionCodeView.text = AppUtil.getVersionCode(this)
        // The QQ row and its divider are shown or hidden together, so the list has no stray
        // divider.
        if (CDConfigs.isAbroad()) {
            dividerQQView.visibility = View.GONE
            qqView.visibility = View.GONE
        } else {
            dividerQQView.visibility = View.VISIBLE
            qqView.visibility = View.VISIBLE
        }

        clearReadCacheView.setOnClickListener {
            // Each tap starts a new coroutine running `ClearReadCacheTask(this)` on
            // `Dispatchers.IO`, which keeps the cache work off the main thread.
            launch(
                Dispatchers.IO,
                block = ClearReadCacheTask(this)
            )
        }
    }

    @SuppressLint("NonConstantResourceId")
    override fun onClick(v: View) {
        // Only `backBtn` is registered with this listener, so that is the one id handled.
        when (v.id) {
            R.id.backBtn -> finish()
        }
    }


    // Shows the version code after 20 taps within 30 seconds
    private fun onVersionViewTapped(){
        try {
            // Shifts every stored tap time one slot left and drops the oldest, so index 0 always
            // holds the tap from 19 taps before this one.
            System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.size - 1)
            clickTimes[clickTimes.size - 1] = SystemClock.uptimeMillis()

            // If that tap falls within the last 30000 ms, 20 taps came within 30 seconds. For
            // example, with the oldest at 100000 and now at 125000, 100000 >= 95000 holds.
            if (clickTimes[0] >= SystemClock.uptimeMillis() - 30000) {
                // Resetting the array means a fresh run of 20 taps is needed before this branch
                // fires again.
                clickTimes = LongArray(20)
                versionCodeView.visibility = View.VISIBLE
            }
        } catch (t: Exception) {
            t.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the listener installed on `rootView` in `doOnCreated`.
        rootView.removeOnApplyWindowInsetsListener()
    }
}

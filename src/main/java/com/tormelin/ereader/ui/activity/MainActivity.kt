package com.tormelin.ereader.ui.activity

import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.updatePadding
import androidx.lifecycle.ViewModelProvider
import com.tormelin.app.ereader.R
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.model.LocalBottomTabItem
import com.tormelin.ereader.viewmodel.MainActivityViewModel

/**
 * The launcher: the bottom tabs the server names, above them the selected tab's page.
 */
class MainActivity : BaseBizActivity() {

    private lateinit var viewModel: MainActivityViewModel
    private lateinit var bottomTabBar: LinearLayout

    override fun getLayoutResId() = R.layout.activity_main

    override fun doOnCreated(savedInstanceState: Bundle?) {
        val rootView = findViewById<View>(R.id.rootView)
        bottomTabBar = findViewById(R.id.mainBottomTabBar)
        rootView.doOnApplyWindowInsets { insets, _, _ ->
            rootView.updatePadding(top = insets.systemWindowInsetTop, bottom = insets.systemWindowInsetBottom)
        }

        viewModel = ViewModelProvider(this)[MainActivityViewModel::class.java]
        viewModel.bottomTabItemsLiveData.observe(this) { showBottomTabs(it) }
        viewModel.loadMainBottomTabInfo()
    }

    private fun showBottomTabs(items: List<LocalBottomTabItem>) {
        bottomTabBar.removeAllViews()
        items.forEach { item ->
            val icon = StateListDrawable().apply {
                item.selectedIcon?.let { addState(intArrayOf(android.R.attr.state_selected), it) }
                item.normalIcon?.let { addState(intArrayOf(), it) }
            }
            bottomTabBar.addView(TextView(this).apply {
                text = item.title
                gravity = Gravity.CENTER
                setTextColor(item.titleColor)
                setCompoundDrawablesRelativeWithIntrinsicBounds(null, icon, null, null)
                setOnClickListener { selectTab(this) }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        bottomTabBar.getChildAt(0)?.let { selectTab(it) }
    }

    private fun selectTab(tab: View) {
        for (i in 0 until bottomTabBar.childCount) {
            bottomTabBar.getChildAt(i).isSelected = bottomTabBar.getChildAt(i) === tab
        }
    }
}

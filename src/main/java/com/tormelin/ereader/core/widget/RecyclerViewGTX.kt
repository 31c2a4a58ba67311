/*
 * RecyclerView subclass that turns on setRecycleChildrenOnDetach whenever it is given a
 * LinearLayoutManager, GridLayoutManager included, so its children are recycled when the view is
 * detached from its window.
 */
package com.tormelin.ereader.core.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

open class RecyclerViewGTX : RecyclerView {


    constructor(context: Context) : super(context) {
        // Every constructor calls init, which is empty.
        init(context)
    }

    private fun init(context: Context) {

    }

    override fun setLayoutManager(layout: LayoutManager?) {
        super.setLayoutManager(layout)
        layout?.apply {
            // Any other layout manager is kept unchanged.
            if (this is LinearLayoutManager) {
                setRecycleChildrenOnDetach(true)
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }
}

/*
 * Extension functions that adjust views for system window insets and reach the hosting Activity's
 * window. doOnApplyWindowInsets is the core: it records the view's padding and margins once,
 * installs an insets listener that passes those recorded values with every dispatch, then asks for
 * a dispatch once the view is attached. applyBottomWindowInsetForScrollingView builds on it to pad
 * a scrolling container's bottom. findWindow and getWindowInsetsControllerCompat walk the Context
 * chain to the Activity window and return null when none is found.
 */
package com.tormelin.component.systembar

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

fun View.applyBottomWindowInsetForScrollingView(scrollingView: ViewGroup) {
    // Disabling clipToPadding lets content scroll into the bottom padding instead of being cut off
    // above it.
    scrollingView.clipToPadding = false
    // The padding is captured once, before any insets arrive, so repeated dispatches never stack;
    // with an original bottom of 16 and an inset of 48 the bottom padding is 64 on every pass.
    val initialPadding = scrollingView.recordInitialPaddingForView()
    // The listener is installed on the receiver view, not on scrollingView, so dispatches to the
    // receiver drive the padding.
    doOnApplyWindowInsets { insets, _, _ ->
        val leftPadding = scrollingView.paddingLeft
        val topPadding = scrollingView.paddingTop
        // Only the bottom is recomputed; left, top and right keep their current values.
        scrollingView.setPadding(leftPadding, topPadding, scrollingView.paddingRight, insets.systemWindowInsetBottom + initialPadding.bottom)
    }
}

/**
 * Starts the process again if called a second time, because a view holds only one insets listener
 * and the new one replaces the old.
 */
fun View.doOnApplyWindowInsets(
    block: (
        insets: WindowInsetsCompat,
        initialPadding: InitialPadding,
        initialMargin: InitialMargin
    ) -> Unit
) {
    val initialPadding = recordInitialPaddingForView()
    val initialMargin = recordInitialMarginForView()
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
        block(insets, initialPadding, initialMargin)
        // The insets are returned unchanged, so this listener does not consume them.
        insets
    }
    requestApplyInsetsWhenAttached()
}

fun Context.findWindow(): Window? {
    var context = this
    // Unwraps each ContextWrapper layer until an Activity is found; an Application context or a
    // plain Context ends the loop with null.
    while (context is ContextWrapper) {
        if (context is Activity) {
            return context.window
        }
        context = context.baseContext
    }
    return null
}

fun View.getWindowInsetsControllerCompat(): WindowInsetsControllerCompat? {
    val window = context.findWindow() ?: return null
    return WindowCompat.getInsetsController(window, this)
}

fun View.recordInitialMarginForView(): InitialMargin {
    val layoutParams = getLayoutParams()
    // The left and right slots take marginStart and marginEnd; all four values are 0 when the
    // layout params are not MarginLayoutParams, including when they are null.
    val marginLeft = if (layoutParams is ViewGroup.MarginLayoutParams) layoutParams.marginStart else 0
    val marginTop = if (layoutParams is ViewGroup.MarginLayoutParams) layoutParams.topMargin else 0
    val marginRight = if (layoutParams is ViewGroup.MarginLayoutParams) layoutParams.marginEnd else 0
    val marginBottom = if (layoutParams is ViewGroup.MarginLayoutParams) layoutParams.bottomMargin else 0
    return InitialMargin(marginLeft, marginTop, marginRight, marginBottom)
}

fun View.recordInitialPaddingForView(): InitialPadding {
    // The left and right slots hold start and end padding, matching the margin record.
    return InitialPadding(
        paddingStart,
        paddingTop,
        paddingEnd,
        paddingBottom
    )
}

fun View.removeOnApplyWindowInsetsListener() {
    // Any Throwable from clearing the listener is ignored.
    try {
        ViewCompat.setOnApplyWindowInsetsListener(this, null)
    } catch (_: Throwable) {
    }
}

fun View.requestApplyInsetsWhenAttached() {
    if (isAttachedToWindow) {
        // We're already attached, just request as normal
        requestApplyInsets()
    } else {
        // We're not attached to the hierarchy, add a listener to
        // request when we are
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // The listener removes itself first, so only the first attach requests insets and
                // later reattachments do not.
                v.removeOnAttachStateChangeListener(this)
                v.requestApplyInsets()
            }

            override fun onViewDetachedFromWindow(v: View) = Unit
        })
    }
}

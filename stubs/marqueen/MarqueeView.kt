// Stand-in for MarqueeView (com.gongwen.marqueen, not served here): a ViewFlipper that shows the
// item views of its MarqueeFactory one after another, the next sliding up every 3 s from
// startFlipping to stopFlipping. Only the members this app calls. It keeps its own timer, which runs
// while the view is attached: ViewFlipper's own waits for a shown window, which a Robolectric host
// never reports.
package com.gongwen.marqueen

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ViewFlipper

class MarqueeView<T : View, E> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewFlipper(context, attrs) {

    private var factory: MarqueeFactory<T, E>? = null
    private var started = false
    private var intervalMillis = 3000L

    private val flip = object : Runnable {
        override fun run() {
            if (isShown) showNext()
            postDelayed(this, intervalMillis)
        }
    }

    init {
        inAnimation = slide(1f, 0f)
        outAnimation = slide(0f, -1f)
    }

    /**
     * Shows this factory's views from the first; a later setData on it shows the new ones.
     */
    fun setMarqueeFactory(factory: MarqueeFactory<T, E>) {
        this.factory?.marqueeView = null
        this.factory = factory
        factory.marqueeView = this
        refresh()
    }

    override fun setFlipInterval(milliseconds: Int) {
        super.setFlipInterval(milliseconds)
        intervalMillis = milliseconds.toLong()
    }

    override fun startFlipping() {
        started = true
        removeCallbacks(flip)
        if (isAttachedToWindow) postDelayed(flip, intervalMillis)
    }

    override fun stopFlipping() {
        started = false
        removeCallbacks(flip)
    }

    override fun isFlipping(): Boolean = started

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (started) startFlipping()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(flip)
        super.onDetachedFromWindow()
    }

    internal fun refresh() {
        removeAllViews()
        factory?.marqueeViews?.forEach {
            (it.parent as? ViewGroup)?.removeView(it)
            addView(it)
        }
    }

    /**
     * A single item stays put: flipping to itself would only replay the slide.
     */
    override fun showNext() {
        if (childCount > 1) super.showNext()
    }

    private fun slide(fromY: Float, toY: Float): Animation = TranslateAnimation(
        Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
        Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY
    ).apply { duration = 500 }
}

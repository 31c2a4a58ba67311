package com.tormelin.component.widgets.lottie

import android.content.Context
import android.util.AttributeSet
import com.airbnb.lottie.LottieAnimationView

/**
 * A Lottie view whose animation fails quietly: a missing or broken animation file leaves the
 * view empty instead of throwing.
 */
class AutoLottieAnimationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LottieAnimationView(context, attrs, defStyleAttr) {

    init {
        setFailureListener { }
    }
}

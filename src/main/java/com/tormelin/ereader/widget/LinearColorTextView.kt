package com.tormelin.ereader.widget

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView whose text is painted with a horizontal gradient from a start to an end colour.
 */
class LinearColorTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var startColor = 0
    private var endColor = 0
    private var hasColors = false

    fun setTextColors(start: Int, end: Int) {
        startColor = start
        endColor = end
        hasColors = true
        updateShader()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateShader()
    }

    /**
     * The gradient spans the text area, between the paddings.
     */
    private fun updateShader() {
        if (!hasColors) return
        val left = compoundPaddingLeft.toFloat()
        val right = maxOf(left + 1f, (width - compoundPaddingRight).toFloat())
        paint.shader = LinearGradient(left, 0f, right, 0f, startColor, endColor, Shader.TileMode.CLAMP)
    }
}

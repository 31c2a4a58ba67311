/*
 * Inflates the settings layout, pairs each theme and page-mode value with its button, and wires
 * the controls. A click writes the new value into ReadBookControl, refreshes the pop-up through
 * updateViews and then notifies the callback. updateViews reads every value back from control, so
 * the labels show what control stored rather than what was requested. The setVisibility override
 * turns any hide of a visible pop-up into onDismissSettings, including the swap to the margin
 * pop-up.
 */
package com.tormelin.ereader.readerengine.popupwindow

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.tormelin.app.ereader.R
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.readerengine.animation.PageAnimation
import com.tormelin.ereader.ui.activity.ReadBookActivity

/**
 * The reading settings pop-up: text size and line spacing (+/-), theme, page-turn mode, and the
 * text style, margins, background shop and font buttons. Each change is stored in [ReadBookControl]
 * and then reported to [Callback]; hiding the pop-up reports onDismissSettings.
 */
class ReadSettingsPopView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface Callback {
        fun onDismissSettings()
        fun onPageModeChanged()
        fun onThemeChanged()
        fun onReadingStyleChanged()
        fun onSettingChanged()
        fun onOpenBackgroundShop()
    }

    private val control = ReadBookControl.getInstance()
    /**
     * Used to find the margin pop-up and to open the typeface dialog; null until setListener. The
     * font button does nothing unless this is a ReadBookActivity.
     */
    private var activity: Activity? = null
    private var callback: Callback? = null
    private val textSizeView: TextView
    private val lineSpacingView: TextView
    private val themeButtons: Map<ReadBookControl.ReadTheme, TextView>
    private val pageModeButtons: Map<PageAnimation.Mode, TextView>
    /**
     * False until all view fields are assigned, so onVisibilityChanged skips updateViews if it
     * arrives before that.
     */
    private var ready = false

    init {
        inflate(context, R.layout.pop_read_settings, this)
        isClickable = true
        textSizeView = findViewById(R.id.textSizeView)
        lineSpacingView = findViewById(R.id.lineSpacingView)
        themeButtons = mapOf(
            ReadBookControl.ReadTheme.DAY to findViewById(R.id.themeDayBtn),
            ReadBookControl.ReadTheme.PAPER to findViewById(R.id.themePaperBtn),
            ReadBookControl.ReadTheme.GREEN to findViewById(R.id.themeGreenBtn),
            ReadBookControl.ReadTheme.NIGHT to findViewById(R.id.themeNightBtn),
        )
        pageModeButtons = mapOf(
            PageAnimation.Mode.COVER to findViewById(R.id.pageModeCoverBtn),
            PageAnimation.Mode.SIMULATION to findViewById(R.id.pageModeSimulationBtn),
            PageAnimation.Mode.SLIDE to findViewById(R.id.pageModeSlideBtn),
            PageAnimation.Mode.NONE to findViewById(R.id.pageModeNoneBtn),
        )
        findViewById<View>(R.id.textSizeMinusBtn).setOnClickListener { changeTextSize(-1) }
        findViewById<View>(R.id.textSizePlusBtn).setOnClickListener { changeTextSize(1) }
        // Line spacing is kept in tenths: a step of 3 moves the shown value by 0.3, e.g. stored 15
        // shows 1.5, and a plus click makes it 18, shown as 1.8.
        findViewById<View>(R.id.lineSpacingMinusBtn).setOnClickListener { changeLineSpacing(-3) }
        findViewById<View>(R.id.lineSpacingPlusBtn).setOnClickListener { changeLineSpacing(3) }
        themeButtons.forEach { (theme, button) ->
            button.setOnClickListener {
                control.setCurrentTheme(theme)
                updateViews()
                callback?.onThemeChanged()
            }
        }
        pageModeButtons.forEach { (mode, button) ->
            button.setOnClickListener {
                // The mode is stored as its ordinal; updateViews turns the stored number back into
                // a Mode with getPageMode to pick the highlighted button.
                control.setPageMode(mode.ordinal)
                updateViews()
                callback?.onPageModeChanged()
            }
        }
        findViewById<View>(R.id.textStyleBtn).setOnClickListener { callback?.onReadingStyleChanged() }
        findViewById<View>(R.id.marginsBtn).setOnClickListener { showMarginPopView() }
        findViewById<View>(R.id.backgroundShopBtn).setOnClickListener { callback?.onOpenBackgroundShop() }
        findViewById<View>(R.id.fontBtn).setOnClickListener { (activity as? ReadBookActivity)?.showTypefaceSelectDialog() }
        ready = true
        updateViews()
    }

    fun setListener(activity: Activity, callback: Callback) {
        this.activity = activity
        this.callback = callback
    }

    private fun changeTextSize(step: Int) {
        // Adds the step to the size control currently holds, e.g. 18 with plus requests 19; the
        // label then shows whatever control holds afterwards.
        control.setTextSize(control.textSize + step)
        updateViews()
        callback?.onSettingChanged()
    }

    private fun changeLineSpacing(step: Int) {
        control.setLineSpacing(control.lineSpacing + step)
        updateViews()
        callback?.onSettingChanged()
    }

    /** Swaps this pop-up for the activity's margin pop-up. */
    private fun showMarginPopView() {
        // Returns without hiding this pop-up when no activity is set or the activity has no view
        // with that id.
        val margins = activity?.findViewById<View>(R.id.readAdjustMarginPopView) ?: return
        // Goes through the setVisibility override below, so this also reports onDismissSettings
        // before the margin pop-up appears.
        visibility = INVISIBLE
        margins.visibility = VISIBLE
    }

    override fun setVisibility(visibility: Int) {
        // Read before super changes it, so only a change away from VISIBLE reports dismissal;
        // hiding an already hidden pop-up, e.g. going from INVISIBLE to GONE, reports nothing.
        val wasVisible = this.visibility == VISIBLE
        super.setVisibility(visibility)
        if (wasVisible && visibility != VISIBLE) callback?.onDismissSettings()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Refreshes on each show so values changed in control while the pop-up was hidden appear.
        if (ready && visibility == VISIBLE) updateViews()
    }

    private fun updateViews() {
        textSizeView.text = control.textSize.toString()
        lineSpacingView.text = String.format("%.1f", control.lineSpacing / 10f)
        val night = control.isNightMode
        val textColor = ContextCompat.getColor(context, if (night) R.color.read_engine_pop_night_text else R.color.read_engine_pop_text)
        val selected = ContextCompat.getColor(context, R.color.read_engine_selected)
        getChildAt(0).setBackgroundResource(if (night) R.color.read_engine_pop_night_bg else R.color.read_engine_pop_bg)
        // Runs on every refresh, so switching to or from night mode recolours all labels at once.
        tintTexts(getChildAt(0), textColor)
        val theme = control.currentTheme
        // Bold text marks the current theme, since its button keeps its own colours.
        themeButtons.forEach { (t, button) -> button.typeface = if (t == theme) Typeface.DEFAULT_BOLD else Typeface.DEFAULT }
        val mode = PageAnimation.Mode.getPageMode(control.pageMode())
        // The selected colour marks the current page mode; the other modes get the normal text
        // colour.
        pageModeButtons.forEach { (m, button) -> button.setTextColor(if (m == mode) selected else textColor) }
    }

    /** Colours every label and button except the theme swatches, which keep their theme's colours. */
    private fun tintTexts(view: View, color: Int) {
        when {
            // Checked first, so theme buttons, which are TextViews, match no branch and keep their
            // colours. Any other TextView, buttons included, is coloured.
            view is TextView && view !in themeButtons.values -> view.setTextColor(color)
            view is ViewGroup -> for (i in 0 until view.childCount) tintTexts(view.getChildAt(i), color)
        }
    }
}

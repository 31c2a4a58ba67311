/*
 * Builds the reader's bottom toolbar, wires its chapter buttons, page seek bar and function
 * buttons, and passes every user action to one Callback registered through setListener. Night mode
 * and the selected theme are read from the shared ReadBookControl instance. updateTheme restyles
 * the child views from that state; it runs at construction, after a day/night toggle and whenever
 * the view becomes visible. A remove-ad banner is shown only for a ReadPageBookInfo whose
 * menuRemoveAdInfo is valid, and its frame animation is started or stopped along with the banner.
 * Dragging the seek bar shows a one-based "page/total" tip and reports the chosen zero-based page
 * on release.
 */
package com.tormelin.ereader.readerengine.popupwindow

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import com.tormelin.app.ereader.R
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented

/**
 * Inflates its own layout into itself and serves as the click listener for all its buttons, so
 * onClick dispatches on the view id.
 */
class ReadBottomPopView(context: Context, attrs: AttributeSet) :
    FrameLayout(context, attrs), View.OnClickListener {

    /**
     * Resolved on first use, which happens during construction because initViews ends with
     * updateTheme.
     */
    private val mReadBookControl: ReadBookControl by lazy { ReadBookControl.getInstance() }

    private lateinit var addToBookshelfBtn: ImageView

    private lateinit var bottomToolbar: View

    private lateinit var readSettingsBtn: View

    private lateinit var dayNightThemeBtn: View

    private lateinit var catalogBtn: View

    private lateinit var nextChapterBtn: TextView

    private lateinit var previousChapterBtn: TextView

    private lateinit var progressSeekBarView: AppCompatSeekBar

    private lateinit var progressTipGroupView: View

    private lateinit var progressTipView: TextView

    private lateinit var funcGroupView: View

    private lateinit var funcGroupDivider1View: View

    private lateinit var funcGroupDivider2View: View

    private lateinit var menuRemoveAdGroupView: View

    private lateinit var menuRemoveAdRemarkView: TextView

    private lateinit var menuRemoveAdDetailView: TextView

    private lateinit var menuRemoveAdAnimView: TextView

    private lateinit var backToPreviousPageBtn: ImageView

    /**
     * Null until setListener is called; every dispatch uses a safe call, so events raised before
     * then are dropped.
     */
    private var callback: Callback? = null

    private lateinit var progressChapterNameView: TextView

    private lateinit var readSettingsImageView: AppCompatImageView

    private lateinit var readSettingsTextView: TextView

    private lateinit var catalogImageView: ImageView

    private lateinit var catalogTextView: TextView

    private lateinit var dayNightImageView: ImageView

    private lateinit var dayNightTextView: TextView

    /**
     * Stays null until setReadPageBookInfo is called, and while it is null updateRemoveAdInfo
     * hides the banner.
     */
    private var readPageBookInfo: ReadPageBookInfo? = null

    init {
        initViews(context)
    }

    /**
     * Every lateinit view must be assigned before the final updateTheme call, because that method
     * touches nearly all of them.
     */
    private fun initViews(context: Context) {
        inflate(context, R.layout.pop_read_bottom_toolbar, this)

        bottomToolbar = findViewById(R.id.bottomToolbar)
        progressTipGroupView = findViewById(R.id.progressTipGroupView)
        funcGroupView = findViewById(R.id.funcGroupView)
        menuRemoveAdGroupView = findViewById(R.id.menuRemoveAdGroupView)
        addToBookshelfBtn = findViewById(R.id.addToBookshelfBtn)
        progressChapterNameView = findViewById(R.id.progressChapterNameView)
        progressTipView = findViewById(R.id.progressTipView)
        backToPreviousPageBtn = findViewById(R.id.backToPreviousPageBtn)
        funcGroupDivider1View = findViewById(R.id.funcGroupDivider1View)
        funcGroupDivider2View = findViewById(R.id.funcGroupDivider2View)
        menuRemoveAdDetailView = findViewById(R.id.menuRemoveAdDetailView)
        previousChapterBtn = findViewById(R.id.previousChapterBtn)
        progressSeekBarView = findViewById(R.id.progressSeekBarView)
        nextChapterBtn = findViewById(R.id.nextChapterBtn)
        catalogBtn = findViewById(R.id.catalogBtn)
        dayNightThemeBtn = findViewById(R.id.dayNightThemeBtn)
        readSettingsBtn = findViewById(R.id.readSettingsBtn)
        menuRemoveAdRemarkView = findViewById(R.id.menuRemoveAdRemarkView)
        menuRemoveAdAnimView = findViewById(R.id.menuRemoveAdAnimView)

        catalogImageView = findViewById(R.id.catalogImageView)
        catalogTextView = findViewById(R.id.catalogTextView)

        dayNightImageView = findViewById(R.id.dayNightImageView)
        dayNightTextView = findViewById(R.id.dayNightTextView)

        readSettingsImageView = findViewById(R.id.readSettingsImageView)
        readSettingsTextView = findViewById(R.id.readSettingsTextView)

        previousChapterBtn.setOnClickListener(this)
        nextChapterBtn.setOnClickListener(this)

        progressSeekBarView.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is zero-based and the tip is one-based, so progress 0 with max 9 shows
                // "1/10".
                progressTipView.text =
                    "${progress + 1}/${progressSeekBarView.max + 1}"
                // Runs on every progress change because fromUser is not checked, so programmatic
                // changes also call onDismiss.
                callback?.onDismiss()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Hides the banner and stops its animation, then shows the tip group; the tip
                // stays up until the view next becomes visible.
                hideRemoveAdGroup()
                progressTipGroupView.visibility = View.VISIBLE
            }

            @SensorsDataInstrumented
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The page is reported only when the drag ends, as the seek bar's zero-based
                // progress.
                callback?.onPageSelected(seekBar.progress)
                SensorsDataAutoTrackHelper.trackViewOnClick(seekBar)
            }
        })

        catalogBtn.setOnClickListener(this)
        dayNightThemeBtn.setOnClickListener(this)

        backToPreviousPageBtn.setOnClickListener(this)
        menuRemoveAdGroupView.setOnClickListener(this)
        addToBookshelfBtn.setOnClickListener(this)
        readSettingsBtn.setOnClickListener(this)

        updateTheme()
    }

    /**
     * Chooses the palette from isNightMode, while the day/night button label further down is
     * chosen separately from the selected theme.
     */
    fun updateTheme() {
        val isNightMode = mReadBookControl.isNightMode
        if (isNightMode) {
            progressTipGroupView.setBackgroundResource(R.drawable.read_page_progress_tip_night_bg)
            progressChapterNameView.setTextColor(Color.parseColor("#59ffffff"))
            progressTipView.setTextColor(Color.parseColor("#59ffffff"))
            backToPreviousPageBtn.setBackgroundResource(R.drawable.read_page_progress_tip_back_night_bg)
            backToPreviousPageBtn.setImageResource(R.drawable.read_page_back_to_previous_chapter_night_icon)
            funcGroupView.setBackgroundResource(R.color.night_theme_bg_color)
            funcGroupDivider1View.setBackgroundResource(R.color.divider_night_color)
            funcGroupDivider2View.setBackgroundResource(R.color.divider_night_color)
            previousChapterBtn.setTextColor(resources.getColor(R.color.main_text_night_color))
            nextChapterBtn.setTextColor(resources.getColor(R.color.main_text_night_color))

            progressSeekBarView.apply {
                progressDrawable =
                    resources.getDrawable(R.drawable.seek_bar_layer_progress_night)
                thumb = resources.getDrawable(R.drawable.seek_bar_thumb_night)
            }

            catalogImageView.setImageResource(R.drawable.catalog_icon_night)
            catalogTextView.setTextColor(resources.getColor(R.color.main_text_night_color))

            dayNightTextView.setTextColor(resources.getColor(R.color.main_text_night_color))

            readSettingsImageView.setImageResource(R.drawable.read_settings_icon_night)
            readSettingsTextView.setTextColor(resources.getColor(R.color.main_text_night_color))

            menuRemoveAdGroupView.setBackgroundResource(R.drawable.read_page_bottom_toolbar_remove_ad_bg_night)
            menuRemoveAdRemarkView.setTextColor(Color.parseColor("#a19fa6"))
            menuRemoveAdDetailView.setTextColor(Color.parseColor("#a8977d"))

            // While the banner is visible, this assigns the palette's animation drawable again and
            // starts it, because setBackgroundResource replaces the drawable; a hidden banner only
            // has its current animation stopped.
            if (menuRemoveAdGroupView.visibility == View.VISIBLE) {
                menuRemoveAdAnimView.setBackgroundResource(R.drawable.read_page_bottom_toolbar_remove_ad_tip_icon_night)
                if (menuRemoveAdAnimView.background is AnimationDrawable) {
                    (menuRemoveAdAnimView.background as AnimationDrawable).start()
                }
            } else {
                if (menuRemoveAdAnimView.background is AnimationDrawable) {
                    (menuRemoveAdAnimView.background as AnimationDrawable).stop()
                }
            }

            addToBookshelfBtn.setImageResource(R.drawable.read_bottom_toolbar_add_to_bookshelf_icon_night)
        } else {
            progressTipGroupView.setBackgroundResource(R.drawable.read_page_progress_tip_bg)
            progressChapterNameView.setTextColor(resources.getColor(R.color.white))
            progressTipView.setTextColor(Color.parseColor("#f3cecb"))
            backToPreviousPageBtn.setBackgroundResource(R.drawable.read_page_progress_tip_back_bg)
            backToPreviousPageBtn.setImageResource(R.drawable.read_page_back_to_previous_chapter_icon)
            funcGroupView.setBackgroundResource(R.color.white)
            funcGroupDivider1View.setBackgroundResource(R.color.divider_color)
            funcGroupDivider2View.setBackgroundResource(R.color.divider_color)
            previousChapterBtn.setTextColor(resources.getColor(R.color.second_text_color))
            nextChapterBtn.setTextColor(resources.getColor(R.color.second_text_color))
            progressSeekBarView.apply {
                progressDrawable =
                    resources.getDrawable(R.drawable.seek_bar_layer_progress)
                thumb = resources.getDrawable(R.drawable.seek_bar_thumb)
            }

            catalogImageView.setImageResource(R.drawable.catalog_icon)
            catalogTextView.setTextColor(resources.getColor(R.color.second_text_color))

            dayNightTextView.setTextColor(resources.getColor(R.color.second_text_color))

            readSettingsImageView.setImageResource(R.drawable.read_settings_icon)
            readSettingsTextView.setTextColor(resources.getColor(R.color.second_text_color))

            menuRemoveAdGroupView.setBackgroundResource(R.drawable.read_page_bottom_toolbar_remove_ad_bg)
            menuRemoveAdRemarkView.setTextColor(Color.parseColor("#ffffff"))
            menuRemoveAdDetailView.setTextColor(Color.parseColor("#ffefaf"))

            if (menuRemoveAdGroupView.visibility == View.VISIBLE) {
                menuRemoveAdAnimView.setBackgroundResource(R.drawable.read_page_bottom_toolbar_remove_ad_tip_icon)
                if (menuRemoveAdAnimView.background is AnimationDrawable) {
                    (menuRemoveAdAnimView.background as AnimationDrawable).start()
                }
            } else {
                if (menuRemoveAdAnimView.background is AnimationDrawable) {
                    (menuRemoveAdAnimView.background as AnimationDrawable).stop()
                }
            }

            addToBookshelfBtn.setImageResource(R.drawable.read_bottom_toolbar_add_to_bookshelf_icon)
        }

        // With no theme selected, the button shows the night icon and text; otherwise it follows
        // currentTheme.isNight, so a selected day theme shows the day icon.
        if (mReadBookControl.hasSelectedTheme()) {
            if (mReadBookControl.currentTheme.isNight){
                dayNightImageView.setImageResource(R.drawable.night_theme_icon)
                dayNightTextView.setText(R.string.night_theme)
            } else {
                dayNightImageView.setImageResource(R.drawable.day_theme_icon)
                dayNightTextView.setText(R.string.day_theme)
            }

        } else {
            dayNightImageView.setImageResource(R.drawable.night_theme_icon)
            dayNightTextView.setText(R.string.night_theme)
        }

    }

    /**
     * Shows or hides the banner from the stored book info; the animation runs only when this view
     * is VISIBLE. It does not assign the animation drawable and uses whatever background
     * updateTheme or the layout left. Any exception is swallowed, leaving the views as far as they
     * got.
     */
    fun updateRemoveAdInfo(){
        try {
            val info = readPageBookInfo
            if (info != null && info.menuRemoveAdInfo.isValid()){
                menuRemoveAdGroupView.visibility = VISIBLE
                // Reads through the property again with safe calls, not through the info snapshot
                // checked above.
                menuRemoveAdRemarkView.text = readPageBookInfo?.menuRemoveAdInfo?.removeAdRemark
                menuRemoveAdDetailView.text = readPageBookInfo?.menuRemoveAdInfo?.removeAdDetail
                if (menuRemoveAdAnimView.background is AnimationDrawable){
                    if (this.visibility == VISIBLE)
                        (menuRemoveAdAnimView.background as AnimationDrawable).start()
                    else
                        (menuRemoveAdAnimView.background as AnimationDrawable).stop()
                }
            } else {
                hideRemoveAdGroup()
            }
        } catch (ignored: Exception) {
        }
    }

    fun setChapterName(chapterName: String) {
        progressChapterNameView.text = chapterName
    }

    /**
     * Also used when the seek bar drag starts and when the view is hidden, so the animation is
     * never left running on a gone banner.
     */
    private fun hideRemoveAdGroup() {
        menuRemoveAdGroupView.visibility = GONE
        if (menuRemoveAdAnimView.background is AnimationDrawable) {
            (menuRemoveAdAnimView.background as AnimationDrawable).stop()
        }
    }

    /**
     * The getter returns true only for VISIBLE; the setter writes GONE for false, so an INVISIBLE
     * button would also read false.
     */
    var addToBookshelfBtnVisible: Boolean
        set(visible) {
            addToBookshelfBtn.visibility = if (visible) View.VISIBLE else View.GONE
        }
        get() = addToBookshelfBtn.visibility == View.VISIBLE

    /**
     * Exposes the seek bar so callers can set its max and progress; a progress change made through
     * it still runs the listener in initViews, including onDismiss.
     */
    val readProgressView: AppCompatSeekBar
        get() = progressSeekBarView

    @SensorsDataInstrumented
    override fun onClick(v: View) {
        when (v.id) {
            R.id.previousChapterBtn -> {
                callback?.onPreviousChapterClick()
            }
            R.id.nextChapterBtn -> {
                callback?.onNextChapterClick()
            }
            // Toggles the theme and restyles before notifying, so the toolbar already matches the
            // new state when the callback runs.
            R.id.dayNightThemeBtn -> {
                mReadBookControl.toggleDayNightTheme()
                updateTheme()
                callback?.onDayNightThemeClick()
            }
            R.id.catalogBtn -> {
                callback?.onCatalogClick()
            }
            R.id.readSettingsBtn -> {
                callback?.onReadSettingsClick()
            }
            R.id.menuRemoveAdGroupView -> {
                callback?.onMenuRemoveAdClick()
            }
            R.id.backToPreviousPageBtn -> {
                callback?.onBackToPreviousPageClick()
            }
            R.id.addToBookshelfBtn -> {
                callback?.onAddToBookshelfClick()
            }
            else -> {
            }
        }
        // Every click is passed to the analytics auto-track helper, including ids that match no
        // branch.
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }

    /**
     * The visibility argument belongs to changedView, which can be an ancestor, so a parent
     * becoming VISIBLE also triggers the refresh.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        try {
            if (visibility == VISIBLE) {
                progressTipGroupView.visibility = GONE
                // The banner is refreshed before the theme because updateTheme checks the banner's
                // visibility to decide whether to assign and start its animation.
                updateRemoveAdInfo()
                updateTheme()
            } else {
                hideRemoveAdGroup()
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Replaces any earlier callback; only one listener is held at a time.
     */
    fun setListener(callback: Callback) {
        this.callback = callback
    }

    /**
     * Implemented by the host; onPageSelected receives the seek bar's zero-based progress.
     */
    interface Callback {
        fun onPageSelected(page: Int)
        fun onPreviousChapterClick()
        fun onNextChapterClick()
        fun onDayNightThemeClick()
        fun onCatalogClick()
        fun onReadSettingsClick()
        fun onDismiss()
        fun onBackToPreviousPageClick()
        fun onMenuRemoveAdClick()
        fun onAddToBookshelfClick()
    }

    /**
     * Only toggles isEnabled, and the text colour set by updateTheme is unchanged.
     */
    fun setNextChapterBtnEnable(enable: Boolean) {
        nextChapterBtn.isEnabled = enable
    }

    fun setPreviousChapterBtnEnable(enable: Boolean) {
        previousChapterBtn.isEnabled = enable
    }

    /**
     * Stores the info and refreshes the banner at once, so the banner reflects it even before the
     * next visibility change.
     */
    fun setReadPageBookInfo(readPageBookInfo: ReadPageBookInfo) {
        this.readPageBookInfo = readPageBookInfo
        updateRemoveAdInfo()
    }
}

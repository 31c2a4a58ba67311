/*
 * A custom view that draws the current page of its loader and turns touches into page turns, taps
 * and text selection. The loader is created by `setPageSize` and is told about size changes and
 * `coveredBottom` changes so it can lay the chapter out again; `layoutKey` collects every setting
 * that affects that layout. Each draw re-reads the settings from `ReadBookControl`, then draws the
 * header, either the page or a status text, and the footer. Touch handling tracks down, move and
 * up with a delayed long-press runnable. A long press fills `firstSelect`/`lastSelect`, which
 * index into the per-page character cache built by `pageChars`; that cache serves both highlight
 * drawing and hit testing.
 */
package com.tormelin.ereader.readerengine.page

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.BatteryManager
import android.os.Build
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.core.content.ContextCompat
import com.tormelin.app.ereader.R
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.readerengine.model.ReadPageBookInfo
import com.tormelin.ereader.sharedprefs.AppPreferencesHelper
import com.tormelin.ereader.ui.dialog.TypefaceSelectDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * The reading page: draws the current page of its [APageLoader] (the chapter's name on top, the
 * text, and a footer with the battery, the time and "page/total") and turns pages on touch: a tap
 * on the right third shows the next page, on the left third the previous one, in the centre calls
 * [TouchListener.onCenterClick]; a horizontal drag turns too. A long press selects the line under
 * the finger and shows the selection handles and the copy pop-up of the activity's layout. A tap on
 * a chapter end's task entry opens the task instead.
 */
class PageView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * onPageTouchDown fires on every down and onPageTouchUp on every up, except an up that ends a
     * long press. onPageScrollStart fires when a drag first passes the slop with no selection, and
     * onCenterClick on a tap in the middle third.
     */
    interface TouchListener {
        fun onCenterClick()
        fun onPageTouchDown()
        fun onPageTouchUp()
        fun onPageScrollStart()
    }

    /**
     * This view itself only sets Normal and PressSelectText. Any mode other than Normal counts as
     * a selection in hasSelection.
     */
    enum class SelectMode { Normal, PressSelectText, SelectMoveForward, SelectMoveBack }

    var selectMode = SelectMode.Normal

    /** The height of a display cutout at the top, 0 without one. */
    val notchHeight: Int
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Needs API 28 and an attached window; otherwise the value is 0.
            rootWindowInsets?.displayCutout?.safeInsetTop ?: 0
        } else 0

    /**
     * The height at the bottom that the reader's footer banner and task bar cover while they show, in
     * px: lines of text and the footer line stay above it. A change lays the current chapter out again.
     */
    var coveredBottom = 0
        set(value) {
            // An unchanged value returns early, so no relayout is triggered.
            if (field == value) return
            field = value
            loader?.relayout()
        }

    /**
     * Used for every dp and sp conversion in this view.
     */
    internal var displayMetrics: DisplayMetrics = resources.displayMetrics
    internal val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    internal val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val tipPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val selectPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.read_select_bg) }
    /**
     * The shared settings object; this view also writes the touch start and the centre menu
     * rectangle into it.
     */
    private val control = ReadBookControl.getInstance()
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    private var loader: APageLoader? = null
    private var touchListener: TouchListener? = null
    private var batteryLevel = 100

    private var downX = 0f
    private var downY = 0f
    private var moved = false
    private var longPressed = false
    /**
     * Distance in px a finger may travel before a touch counts as a move.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val longPressRunnable = Runnable { onLongPress() }

    /**
     * Both hold characters from pageChars, and their index fields bound the highlighted sublist.
     */
    private var firstSelect: TxtChar? = null
    private var lastSelect: TxtChar? = null
    /**
     * Cache for pageChars: the page the list was built for, and the list itself.
     */
    private var charsPage: TxtPage? = null
    private var chars: List<TxtChar> = emptyList()

    /** Makes the loader of [bookInfo] for this view; an earlier loader is destroyed. */
    fun setPageSize(activity: Activity, bookInfo: ReadPageBookInfo, callback: APageLoader.Callback): APageLoader? {
        // The old loader is destroyed before it is replaced.
        loader?.destroy()
        return APageLoader(this, activity, bookInfo, callback).also { loader = it }
    }

    fun setTouchListener(listener: TouchListener) {
        touchListener = listener
    }

    fun invalidateCurrentPage() = invalidate()

    fun invalidatePages() = invalidate()

    /** The clock in the footer moved on. */
    fun updateTime() = invalidate()

    /** The battery's level in percent. */
    fun updateBattery(level: Int) {
        // Out-of-range levels are clamped, so 120 draws as 100.
        batteryLevel = level.coerceIn(0, 100)
        invalidate()
    }

    // ---- geometry ----

    private fun dp(value: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, displayMetrics)

    private fun applySettings() {
        val theme = control.currentTheme
        // The size setting is in sp, so at a scale of 2, 18 sp gives 36 px and the title gets 36 ×
        // 1.3 = 46.8 px.
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, control.textSize.toFloat(), displayMetrics)
        titlePaint.textSize = textPaint.textSize * 1.3f
        tipPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, displayMetrics)
        // The family chosen in TypefaceSelectDialog.
        val family = TypefaceSelectDialog.FAMILIES.getOrElse(
            AppPreferencesHelper.getPreferences().getInt(TypefaceSelectDialog.KEY_READ_TYPEFACE, 0)
        ) { TypefaceSelectDialog.FAMILIES[0] }
        textPaint.typeface = Typeface.create(family, Typeface.NORMAL)
        titlePaint.typeface = Typeface.create(family, Typeface.BOLD)
        textPaint.color = theme.textColor
        titlePaint.color = theme.textColor
        // The tip and frame colour is the text colour at alpha 153 of 255.
        tipPaint.color = Color.argb(153, Color.red(theme.textColor), Color.green(theme.textColor), Color.blue(theme.textColor))
        framePaint.color = tipPaint.color
        framePaint.strokeWidth = dp(1f)
    }

    /** The text area in the view: inside the margins, below the chapter name, above the footer. */
    internal fun textArea(): RectF {
        val marginH = dp(control.marginHorizontal.toFloat())
        val marginV = dp(control.marginVertical.toFloat())
        // Top = notch + 8 dp + one tip text size (the header line) + vertical margin; the bottom
        // mirrors this for the footer. When the view is too short, the bottom is raised to the
        // top, so the area's height is 0 rather than negative.
        val top = notchHeight + dp(8f) + tipPaint.textSize + marginV
        val bottom = height - dp(8f) - tipPaint.textSize - marginV
        return RectF(marginH, top, width - marginH, bottom.coerceAtLeast(top))
    }

    /** What a layout depends on (size and settings); null while the view has no size. */
    internal fun layoutKey(): String? {
        // Returns null until the view has been measured.
        if (width <= 0 || height <= 0) return null
        // Settings are applied first so the key holds the current text size.
        applySettings()
        // Any change to these values gives a different string, which is how a stale layout is
        // recognised.
        return "${width}x$height:${textPaint.textSize}:${control.lineSpacing}:" +
            "${control.marginHorizontal}:${control.marginVertical}:$notchHeight:$coveredBottom"
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The middle third of the view, the same zone where onTouchEvent treats a tap as a centre
        // click.
        control.menuRect.set(w / 3f, 0f, w * 2 / 3f, h.toFloat())
        loader?.onViewSizeChanged()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        runCatching {
            // Registering a null receiver for the sticky battery intent returns the last broadcast
            // without registering anything. Failures are swallowed, so the level stays at 100. For
            // example, level 45 on scale 50 gives 90.
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let { intent ->
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                if (level >= 0 && scale > 0) batteryLevel = level * 100 / scale
            }
        }
    }

    override fun onDetachedFromWindow() {
        // A pending long press is cancelled so it cannot fire after detach.
        removeCallbacks(longPressRunnable)
        super.onDetachedFromWindow()
    }

    // ---- drawing ----

    override fun onDraw(canvas: Canvas) {
        // Settings are re-read on every draw, so a theme or size change shows on the next
        // invalidate.
        applySettings()
        canvas.drawColor(control.currentTheme.bgColor)
        val area = textArea()
        val chapter = loader?.currentChapter()
        // The chapter name sits on the header line: below the notch, 8 dp plus one tip text size
        // down.
        val headerBaseline = notchHeight + dp(8f) + tipPaint.textSize
        chapter?.title?.let {
            val name = TextUtils.ellipsize(it, tipPaint, area.width(), TextUtils.TruncateAt.END)
            canvas.drawText(name, 0, name.length, area.left, headerBaseline, tipPaint)
        }
        // Only FINISH draws the page; ERROR draws the error text, and any other status, or no
        // chapter at all, shows the loading text.
        when (chapter?.status) {
            TxtChapter.Status.FINISH -> drawPage(canvas, area)
            TxtChapter.Status.ERROR -> drawCentred(canvas, context.getString(R.string.reader_engine_load_error), area)
            else -> drawCentred(canvas, context.getString(R.string.reader_engine_loading), area)
        }
        drawFooter(canvas, area, chapter)
    }

    private fun drawPage(canvas: Canvas, area: RectF) {
        val page = loader?.currentPage() ?: return
        val first = firstSelect
        val last = lastSelect
        if (first != null && last != null) {
            // The highlight is drawn before the text so the glyphs stay on top of it.
            pageChars().subList(first.index, last.index + 1).forEach { canvas.drawRect(it.rect, selectPaint) }
        }
        page.lines.forEach { line ->
            val paint = if (line.isTitle) titlePaint else textPaint
            // line.top is the line's top relative to the area; since ascent is negative,
            // subtracting it gives the baseline.
            canvas.drawText(line.text, area.left, area.top + line.top - paint.ascent(), paint)
        }
        page.payHintLine()?.rect?.let { rect ->
            val r = dp(8f)
            canvas.drawRoundRect(RectF(rect), r, r, framePaint)
        }
        page.popupTaskEntryLine()?.let { entry ->
            val rect = RectF(entry.rect)
            canvas.drawRoundRect(rect, dp(8f), dp(8f), framePaint)
            val text = TextUtils.ellipsize(entry.text, tipPaint, rect.width() - dp(16f), TextUtils.TruncateAt.END)
            val x = rect.centerX() - tipPaint.measureText(text, 0, text.length) / 2
            // Subtracting half of ascent + descent centres the glyphs vertically on the
            // rectangle's middle.
            canvas.drawText(text, 0, text.length, x, rect.centerY() - (tipPaint.ascent() + tipPaint.descent()) / 2, tipPaint)
        }
    }

    private fun drawCentred(canvas: Canvas, text: String, area: RectF) {
        val x = area.centerX() - textPaint.measureText(text) / 2
        // Text wider than the area starts at its left edge instead of running off to the left.
        canvas.drawText(text, x.coerceAtLeast(area.left), area.centerY(), textPaint)
    }

    private fun drawFooter(canvas: Canvas, area: RectF, chapter: TxtChapter?) {
        // The footer sits 8 dp plus the descent above whatever the banner or task bar covers at
        // the bottom.
        val baseline = height - coveredBottom - dp(8f) - tipPaint.descent()
        val batteryHeight = tipPaint.textSize * 0.7f
        val battery = RectF(area.left, baseline - batteryHeight, area.left + dp(20f), baseline)
        canvas.drawRect(battery, framePaint)
        val fill = Paint(tipPaint)
        val inset = dp(2f)
        // The fill is proportional to the level: a 20 dp body with 2 dp insets leaves 16 dp, so 50
        // % fills 8 dp.
        canvas.drawRect(
            battery.left + inset, battery.top + inset,
            battery.left + inset + (battery.width() - 2 * inset) * batteryLevel / 100f, battery.bottom - inset, fill,
        )
        // A small nub on the battery's right side, half the body's height.
        canvas.drawRect(battery.right, battery.centerY() - batteryHeight / 4, battery.right + dp(2f), battery.centerY() + batteryHeight / 4, fill)
        canvas.drawText(timeFormat.format(Date()), battery.right + dp(8f), baseline, tipPaint)
        val pages = chapter?.pages?.size ?: 0
        // The page number is shown only for a laid-out chapter with pages. The position is
        // 0-based, so the third page of twelve reads "3/12".
        if (chapter?.status == TxtChapter.Status.FINISH && pages > 0) {
            val number = "${(loader?.getCurrentPagePos() ?: 0) + 1}/$pages"
            canvas.drawText(number, area.right - tipPaint.measureText(number), baseline, tipPaint)
        }
    }

    // ---- touch ----

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = x
                downY = y
                moved = false
                longPressed = false
                control.startX = x
                control.startTouchPoint.set(x, y)
                // The long press is cancelled by a move past the slop, an up, a cancel or a
                // detach.
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout().toLong())
                touchListener?.onPageTouchDown()
            }

            MotionEvent.ACTION_MOVE -> {
                // The slop counts on either axis, and only the first crossing is acted on.
                if (!moved && (abs(x - downX) > touchSlop || abs(y - downY) > touchSlop)) {
                    moved = true
                    removeCallbacks(longPressRunnable)
                    if (!hasSelection()) touchListener?.onPageScrollStart()
                }
            }

            MotionEvent.ACTION_UP -> {
                removeCallbacks(longPressRunnable)
                // A long press consumes the up: no page turn, no selection clearing and no
                // onPageTouchUp.
                if (longPressed) return true
                // While anything is selected, a tap or drag only clears the selection.
                if (hasSelection()) {
                    clearSelect()
                    showSelectionViews(false)
                } else if (moved) {
                    // A swipe turns only when it is more horizontal than vertical. A leftward
                    // swipe (x < downX) goes to the next page, a rightward one to the previous
                    // page.
                    if (abs(x - downX) > touchSlop && abs(x - downX) >= abs(y - downY)) {
                        if (x < downX) loader?.nextPage() else loader?.prevPage()
                    }
                } else {
                    val entry = loader?.currentPage()?.popupTaskEntryLine()
                    when {
                        // The task entry is checked before the thirds, so a tap on it never turns
                        // the page.
                        entry != null && entry.rect.contains(x.toInt(), y.toInt()) -> entry.click()
                        x < width / 3f -> loader?.prevPage()
                        x > width * 2 / 3f -> loader?.nextPage()
                        else -> touchListener?.onCenterClick()
                    }
                }
                touchListener?.onPageTouchUp()
            }

            // A cancel only drops the pending long press; listeners are not told of an up.
            MotionEvent.ACTION_CANCEL -> removeCallbacks(longPressRunnable)
        }
        // Always true, so the view receives the whole gesture after the down.
        return true
    }

    // ---- selection ----

    private fun hasSelection() = firstSelect != null || selectMode != SelectMode.Normal

    /** The characters of the current page with their places, worked out once per page. */
    private fun pageChars(): List<TxtChar> {
        // With no loader or no page there are no characters.
        val page = loader?.currentPage() ?: return emptyList()
        // The cache is kept while the loader returns the same page object; any other page object
        // rebuilds it.
        if (page === charsPage) return chars
        val area = textArea()
        // A character box is textSize × lineSpacing / 10 tall, so a lineSpacing of 15 gives boxes
        // 1.5 text sizes high.
        val step = control.lineSpacing / 10f
        val list = ArrayList<TxtChar>()
        page.lines.forEach { line ->
            val paint = if (line.isTitle) titlePaint else textPaint
            val top = area.top + line.top
            var left = area.left
            for (i in line.text.indices) {
                val w = paint.measureText(line.text, i, i + 1)
                // Each character's offset in the chapter text follows from its line's offset; a
                // line with a negative offset (the title) gives -1 for all its characters.
                val offset = if (line.offset >= 0) line.offset + i else -1
                // The index is the character's position in this list, which is what the selection
                // sublists rely on.
                list.add(TxtChar(line.text[i], list.size, offset, RectF(left, top, left + w, top + paint.textSize * step)))
                left += w
            }
        }
        charsPage = page
        chars = list
        return list
    }

    /** The character nearest to the point in the view, on the line under it; null off the text. */
    private fun charAtLocal(x: Float, y: Float): TxtChar? =
        pageChars().filter { y >= it.rect.top && y < it.rect.bottom }.minByOrNull {
            // The distance is 0 inside a box, so the character under the finger wins. If no box's
            // row contains y, the filter is empty and the result is null.
            when {
                x < it.rect.left -> it.rect.left - x
                x > it.rect.right -> x - it.rect.right
                else -> 0f
            }
        }

    /** The character at a point on the screen. */
    fun txtCharAt(x: Int, y: Int): TxtChar? {
        val location = IntArray(2)
        // Converts screen coordinates into this view's coordinates.
        getLocationOnScreen(location)
        return charAtLocal((x - location[0]).toFloat(), (y - location[1]).toFloat())
    }

    fun setFirstSelectTxtChar(txtChar: TxtChar?) {
        // A null character, or a start past the current end, is ignored; with no end yet, any
        // start is accepted.
        if (txtChar == null || txtChar.index > (lastSelect?.index ?: Int.MAX_VALUE)) return
        firstSelect = txtChar
    }

    fun setLastSelectTxtChar(txtChar: TxtChar?) {
        // The mirror of the start rule: an end before the start is ignored.
        if (txtChar == null || txtChar.index < (firstSelect?.index ?: -1)) return
        lastSelect = txtChar
    }

    /** The selected text, as it stands in the chapter. */
    fun getSelectStr(): String {
        val first = firstSelect ?: return ""
        val last = lastSelect ?: return ""
        val text = loader?.currentChapter()?.text
        // When both offsets fall within the chapter text, the text is cut from the chapter itself,
        // so spaces trimmed from line ends come back. Otherwise, for example for title characters
        // with offset -1, the page's characters are joined.
        if (text != null && first.offset >= 0 && last.offset >= first.offset && last.offset < text.length) {
            return text.substring(first.offset, last.offset + 1)
        }
        return String(pageChars().subList(first.index, last.index + 1).map { it.char }.toCharArray())
    }

    fun clearSelect() {
        // Returns early when nothing is selected, avoiding a needless redraw.
        if (firstSelect == null && lastSelect == null && selectMode == SelectMode.Normal) return
        firstSelect = null
        lastSelect = null
        selectMode = SelectMode.Normal
        invalidate()
    }

    private fun onLongPress() {
        // Nothing under the finger means longPressed stays false, so the following up acts as an
        // ordinary tap.
        val pressed = charAtLocal(downX, downY) ?: return
        longPressed = true
        // Every character with the pressed one's top forms its whole line, which becomes the
        // selection.
        val line = pageChars().filter { it.rect.top == pressed.rect.top }
        firstSelect = line.first()
        lastSelect = line.last()
        selectMode = SelectMode.PressSelectText
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        invalidate()
        showSelectionViews(true)
    }

    /**
     * Shows (or hides) the activity's two selection handles at the ends of the selection and its
     * copy pop-up above it.
     */
    private fun showSelectionViews(show: Boolean) {
        val root = rootView
        val left = root.findViewById<View>(R.id.cursorLeftView)
        val right = root.findViewById<View>(R.id.cursorRightView)
        val popup = root.findViewById<View>(R.id.readLongPressPopView)
        // The views are looked up by id in the root; any that are missing are skipped, and hidden
        // ones become INVISIBLE.
        listOfNotNull(left, right, popup).forEach { it.visibility = if (show) VISIBLE else INVISIBLE }
        if (!show) return
        // Runs on a later turn of the message loop; the selection is read again there, and nothing
        // is placed if it was cleared in the meantime.
        post {
            val first = firstSelect ?: return@post
            val last = lastSelect ?: return@post
            val here = IntArray(2).also { getLocationInWindow(it) }
            fun place(view: View?, x: Float, y: Float) {
                val parent = view?.parent as? View ?: return
                val there = IntArray(2).also { parent.getLocationInWindow(it) }
                // Converts from this view's window position to the parent's, and keeps x within
                // the parent's width.
                view.x = (here[0] - there[0] + x).coerceIn(0f, (parent.width - view.width).toFloat().coerceAtLeast(0f))
                view.y = (here[1] - there[1] + y).coerceAtLeast(0f)
            }
            // The left handle hangs left of the first character's bottom-left corner; the right
            // handle starts at the last character's bottom-right.
            place(left, first.rect.left - (left?.width ?: 0), first.rect.bottom)
            place(right, last.rect.right, last.rect.bottom)
            val popupY = first.rect.top - (popup?.height ?: 0) - dp(8f)
            // The pop-up goes 8 dp above the first character. If that would be above this view's
            // top, it goes below the last character instead, one handle height lower.
            place(popup, first.rect.left, if (popupY >= 0) popupY else last.rect.bottom + (left?.height ?: 0))
        }
    }
}

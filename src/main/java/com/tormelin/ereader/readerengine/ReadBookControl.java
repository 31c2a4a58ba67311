package com.tormelin.ereader.readerengine;

import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

import com.tormelin.app.ereader.R;
import com.tormelin.ereader.core.business.CDApplication;
import com.tormelin.ereader.readerengine.animation.PageAnimation;
import com.tormelin.ereader.readerengine.page.APageLoader;
import com.tormelin.ereader.sharedprefs.AppPreferencesHelper;

import java.lang.ref.WeakReference;

/**
 * The reader's settings, one instance for the app: page mode, theme and day/night, text size, line
 * spacing, margins, volume-key paging, screen timeout and system bars, kept in the app's
 * preferences. It also holds the state of a touch on the reading page while it runs.
 */
public final class ReadBookControl {

    private static final String KEY_NIGHT_MODE = "readNightMode";
    private static final String KEY_THEME = "readTheme";
    private static final String KEY_PAGE_MODE = "readPageMode";
    private static final String KEY_TEXT_SIZE = "readTextSize";
    private static final String KEY_LINE_SPACING = "readLineSpacing";
    private static final String KEY_MARGIN_HORIZONTAL = "readMarginHorizontal";
    private static final String KEY_MARGIN_VERTICAL = "readMarginVertical";
    private static final String KEY_VOLUME_KEY_PAGING = "readVolumeKeyPaging";
    private static final String KEY_SCREEN_TIME_OUT_INDEX = "readScreenTimeOutIndex";
    private static final String KEY_IMMERSIVE = "readImmersiveMode";
    private static final String KEY_NAVIGATION_BAR_HIDDEN = "readNavigationBarHidden";

    /** Text size in sp. */
    public static final int MIN_TEXT_SIZE = 12;
    public static final int MAX_TEXT_SIZE = 32;
    private static final int DEFAULT_TEXT_SIZE = 18;
    /** Line spacing in tenths of the text size: 15 puts 1.5 text sizes from line to line. */
    public static final int MIN_LINE_SPACING = 12;
    public static final int MAX_LINE_SPACING = 24;
    private static final int DEFAULT_LINE_SPACING = 15;
    /** Margins in dp. */
    public static final int MAX_MARGIN = 48;
    private static final int DEFAULT_MARGIN = 16;

    private static final ReadBookControl INSTANCE = new ReadBookControl();

    /**
     * The reading page's colours. NIGHT is the night theme; the others are day themes.
     */
    public enum ReadTheme {
        DAY(R.color.read_theme_day_bg, R.color.read_theme_day_text),
        PAPER(R.color.read_theme_paper_bg, R.color.read_theme_paper_text),
        GREEN(R.color.read_theme_green_bg, R.color.read_theme_green_text),
        NIGHT(R.color.read_theme_night_bg, R.color.read_theme_night_text);

        private final int bgColorRes;
        private final int textColorRes;

        ReadTheme(int bgColorRes, int textColorRes) {
            this.bgColorRes = bgColorRes;
            this.textColorRes = textColorRes;
        }

        public boolean isNight() {
            return this == NIGHT;
        }

        public int getBgColor() {
            return ContextCompat.getColor(CDApplication.getAppContext(), bgColorRes);
        }

        public int getTextColor() {
            return ContextCompat.getColor(CDApplication.getAppContext(), textColorRes);
        }
    }

    /**
     * The setting the page's touch handling reads.
     */
    public final class ReadSetting {
        public boolean isScrollModeStatus() {
            return isScrollMode();
        }
    }

    private final ReadSetting defaultReadSetting = new ReadSetting();

    // The state of the touch that runs on the reading page.
    private boolean touchMove;
    private boolean flip;
    private boolean dragging;
    private float startX;
    private float lastScrollX;
    private final PointF startTouchPoint = new PointF();
    private final RectF menuRect = new RectF();
    private boolean readMenuVisibility;
    private boolean readPageActive;
    private WeakReference<APageLoader> pageLoader = new WeakReference<>(null);

    private ReadBookControl() {
    }

    public static ReadBookControl getInstance() {
        return INSTANCE;
    }

    // ---- theme ----

    public boolean isNightMode() {
        return AppPreferencesHelper.getPreferences().getBoolean(KEY_NIGHT_MODE, false);
    }

    /** Whether the user has picked a theme (or day/night) at least once. */
    public boolean hasSelectedTheme() {
        return AppPreferencesHelper.getPreferences().getInt(KEY_THEME, -1) >= 0;
    }

    /** NIGHT while night mode is on, otherwise the day theme picked last (DAY at first). */
    public ReadTheme getCurrentTheme() {
        return isNightMode() ? ReadTheme.NIGHT : getDayTheme();
    }

    /** Picks a theme: NIGHT turns night mode on, a day theme turns it off and is kept. */
    public void setCurrentTheme(ReadTheme theme) {
        if (theme.isNight()) {
            if (!hasSelectedTheme()) {
                AppPreferencesHelper.getPreferences().putInt(KEY_THEME, ReadTheme.DAY.ordinal());
            }
        } else {
            AppPreferencesHelper.getPreferences().putInt(KEY_THEME, theme.ordinal());
        }
        AppPreferencesHelper.getPreferences().putBoolean(KEY_NIGHT_MODE, theme.isNight());
    }

    /** Switches between night and the day theme picked last. */
    public void toggleDayNightTheme() {
        setCurrentTheme(isNightMode() ? getDayTheme() : ReadTheme.NIGHT);
    }

    private ReadTheme getDayTheme() {
        int index = AppPreferencesHelper.getPreferences().getInt(KEY_THEME, 0);
        ReadTheme[] themes = ReadTheme.values();
        return index >= 0 && index < themes.length && !themes[index].isNight() ? themes[index] : ReadTheme.DAY;
    }

    public Drawable getBgDrawable() {
        return new ColorDrawable(getCurrentTheme().getBgColor());
    }

    /** The style a dialog opened over the reading page takes: 1 at night, 0 by day. */
    public int getDialogStyle() {
        return isNightMode() ? 1 : 0;
    }

    // ---- page and text ----

    /** The stored page mode, an ordinal of {@link PageAnimation.Mode}. */
    public int pageMode() {
        return AppPreferencesHelper.getPreferences().getInt(KEY_PAGE_MODE, 0);
    }

    public void setPageMode(int pageMode) {
        AppPreferencesHelper.getPreferences().putInt(KEY_PAGE_MODE, pageMode);
    }

    public boolean isScrollMode() {
        return PageAnimation.Mode.getPageMode(pageMode()) == PageAnimation.Mode.SCROLL;
    }

    /** Text size in sp. */
    public int getTextSize() {
        return AppPreferencesHelper.getPreferences().getInt(KEY_TEXT_SIZE, DEFAULT_TEXT_SIZE);
    }

    public void setTextSize(int textSize) {
        AppPreferencesHelper.getPreferences().putInt(KEY_TEXT_SIZE,
                Math.max(MIN_TEXT_SIZE, Math.min(MAX_TEXT_SIZE, textSize)));
    }

    /** Line spacing in tenths of the text size. */
    public int getLineSpacing() {
        return AppPreferencesHelper.getPreferences().getInt(KEY_LINE_SPACING, DEFAULT_LINE_SPACING);
    }

    public void setLineSpacing(int lineSpacing) {
        AppPreferencesHelper.getPreferences().putInt(KEY_LINE_SPACING,
                Math.max(MIN_LINE_SPACING, Math.min(MAX_LINE_SPACING, lineSpacing)));
    }

    /** Left and right margin of the text in dp. */
    public int getMarginHorizontal() {
        return AppPreferencesHelper.getPreferences().getInt(KEY_MARGIN_HORIZONTAL, DEFAULT_MARGIN);
    }

    public void setMarginHorizontal(int margin) {
        AppPreferencesHelper.getPreferences().putInt(KEY_MARGIN_HORIZONTAL, Math.max(0, Math.min(MAX_MARGIN, margin)));
    }

    /** Top and bottom margin of the text in dp. */
    public int getMarginVertical() {
        return AppPreferencesHelper.getPreferences().getInt(KEY_MARGIN_VERTICAL, DEFAULT_MARGIN);
    }

    public void setMarginVertical(int margin) {
        AppPreferencesHelper.getPreferences().putInt(KEY_MARGIN_VERTICAL, Math.max(0, Math.min(MAX_MARGIN, margin)));
    }

    /** The height of one text line in dp: how far above a selection handle its pop-up starts. */
    public float getTopOffset() {
        return getTextSize() * getLineSpacing() / 10f;
    }

    // ---- device ----

    public boolean isVolumeKeyPagingEnabled() {
        return AppPreferencesHelper.getPreferences().getBoolean(KEY_VOLUME_KEY_PAGING, true);
    }

    /** An index into the array screen_time_out_value. */
    public int getScreenTimeOutIndex() {
        return AppPreferencesHelper.getPreferences().getInt(KEY_SCREEN_TIME_OUT_INDEX, 0);
    }

    public boolean isImmersiveMode() {
        return AppPreferencesHelper.getPreferences().getBoolean(KEY_IMMERSIVE, false);
    }

    public boolean isNavigationBarHidden() {
        return AppPreferencesHelper.getPreferences().getBoolean(KEY_NAVIGATION_BAR_HIDDEN, false);
    }

    /** True while a page loader runs; the time and battery broadcasts are used only then. */
    public boolean isReadPageActive() {
        return readPageActive;
    }

    public void setReadPageActive(boolean readPageActive) {
        this.readPageActive = readPageActive;
    }

    // ---- touch ----

    /** The loader whose pages a drag turns; a loader sets itself when it starts. */
    public void setPageLoader(APageLoader loader) {
        pageLoader = new WeakReference<>(loader);
    }

    public ReadSetting getDefaultReadSetting() {
        return defaultReadSetting;
    }

    public boolean isTouchMove() {
        return touchMove;
    }

    public void setTouchMove(boolean touchMove) {
        this.touchMove = touchMove;
    }

    public boolean isFlip() {
        return flip;
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
    }

    public float getStartX() {
        return startX;
    }

    public void setStartX(float startX) {
        this.startX = startX;
    }

    public PointF getStartTouchPoint() {
        return startTouchPoint;
    }

    /** The centre third of the page view, where a tap opens the menu. */
    public RectF getMenuRect() {
        return menuRect;
    }

    public boolean getReadMenuVisibility() {
        return readMenuVisibility;
    }

    public void setReadMenuVisibility(boolean readMenuVisibility) {
        this.readMenuVisibility = readMenuVisibility;
    }

    /** A drag from start to the event's point is running. */
    public void onScroll(PointF start, MotionEvent event) {
        startX = start.x;
        lastScrollX = event.getX();
        dragging = true;
    }

    public boolean isDragging() {
        return dragging;
    }

    public void stopScroll() {
        dragging = false;
    }

    /** Ends a drag on the page: a drag to the left shows the next page, to the right the previous. */
    public void scrollCurPage() {
        APageLoader loader = pageLoader.get();
        if (loader == null || lastScrollX == startX) {
            return;
        }
        if (lastScrollX < startX) {
            loader.nextPage();
        } else {
            loader.prevPage();
        }
        lastScrollX = startX;
    }
}

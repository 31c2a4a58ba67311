/*
 * Wraps an activity's window and its insets controller to read and set the colours, icon
 * appearance and visibility of the status and navigation bars. build turns off decor fitting
 * before the wrapper exists, so content is laid out edge to edge. Every getter and setter then
 * goes straight to the window or controller and keeps no values of its own.
 */
package com.tormelin.component.systembar;

import android.app.Activity;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * The status and navigation bars of one activity. The activity draws behind them; pages pad their
 * own content by the insets.
 */
public class SystemBar {

    private final Window window;
    private final WindowInsetsControllerCompat controller;

    private SystemBar(Activity activity) {
        window = activity.getWindow();
        controller = WindowCompat.getInsetsController(window, window.getDecorView());
    }

    public static SystemBar build(Activity activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        return new SystemBar(activity);
    }

    public int getStatusBarColor() {
        return window.getStatusBarColor();
    }

    public void setStatusBarColor(int color) {
        window.setStatusBarColor(color);
    }

    public int getNavigationBarColor() {
        return window.getNavigationBarColor();
    }

    public void setNavigationBarColor(int color) {
        window.setNavigationBarColor(color);
    }

    /**
     * True means the controller's light-appearance flag is set, which draws dark icons and text on
     * the bar, suited to a light background.
     */
    public boolean getStatusBarTextColorDark() {
        return controller.isAppearanceLightStatusBars();
    }

    public void setStatusBarTextColorDark(boolean dark) {
        controller.setAppearanceLightStatusBars(dark);
    }

    public boolean getNavigationBarTextColorDark() {
        return controller.isAppearanceLightNavigationBars();
    }

    public void setNavigationBarTextColorDark(boolean dark) {
        controller.setAppearanceLightNavigationBars(dark);
    }

    /**
     * show and hide act on the statusBars inset type; the activity still draws behind the bar
     * either way, because build disabled decor fitting.
     */
    public void setStatusBarVisible(boolean visible) {
        if (visible) {
            controller.show(WindowInsetsCompat.Type.statusBars());
        } else {
            controller.hide(WindowInsetsCompat.Type.statusBars());
        }
    }

    public void setNavigationBarVisible(boolean visible) {
        if (visible) {
            controller.show(WindowInsetsCompat.Type.navigationBars());
        } else {
            controller.hide(WindowInsetsCompat.Type.navigationBars());
        }
    }
}

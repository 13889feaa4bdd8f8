/*
 * Sets or clears the window's full-screen flags and the decor view's full-screen visibility bit.
 * MainActivity calls one of the two flag methods and then applyFullscreenState with the same
 * setting.
 */
package com.evribex.waveflashlightfree;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Turns the full-screen window of the main screen on and off.
 */
public class WindowFlagHelper {

    public static void addFullscreenFlags(Window window) {
        // FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it is cleared first;
        // clearFullscreenFlags does the reverse.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void clearFullscreenFlags(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /** Shows or hides the status bar to match the full-screen state. */
    public static void applyFullscreenState(Window window, boolean fullscreen) {
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        // Only the full-screen bit changes; other visibility bits already set on the decor view
        // are kept.
        decorView.setSystemUiVisibility(fullscreen ? flags | View.SYSTEM_UI_FLAG_FULLSCREEN
                : flags & ~View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}

/*
 * Adds system UI visibility bits to a window's decor view for the full-screen light. One method
 * hides the bars and the other keeps the layout stable. Both only add bits and never clear any.
 */
package com.evribex.waveflashlightfree;

import android.view.View;
import android.view.Window;

/**
 * System bar handling for the full-screen light.
 */
public class WindowUiHelper {

    /** Hides the status and navigation bars; a swipe from the edge shows them for a moment. */
    public static void applyImmersiveMode(Window window) {
        // IMMERSIVE_STICKY has an effect only together with HIDE_NAVIGATION, which is why both are
        // set in one call.
        addSystemUiFlags(window, View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Lays the content out as if the bars were hidden, so it does not jump when they show. */
    public static void applyStableLayout(Window window) {
        addSystemUiFlags(window, View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private static void addSystemUiFlags(Window window, int flags) {
        View decorView = window.getDecorView();
        // OR keeps any bits set earlier, so calling both public methods combines their flags.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | flags);
    }
}

/*
 * Checks that MainActivity applies saved settings at creation and that Back and the volume keys
 * follow their settings. It also checks that the application's start installs an uncaught
 * exception handler that logs before passing exceptions on. Started services are only recorded
 * here, never run, so each test reads the intent the activity sent.
 */
package com.evribex.waveflashlightfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivityTest extends AppTestBase {

    private boolean hasFlag(MainActivity activity, int flag) {
        // Reads the window's layout flags directly rather than the decor view's visibility bits.
        return (activity.getWindow().getAttributes().flags & flag) != 0;
    }

    private int headerColor(MainActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.pager_tab_strip).getBackground()).getColor();
    }

    @Test
    public void appliesTheSavedSettingsAtStart() {
        // With nothing saved: full screen, no keep-screen-on, portrait, the first header colour
        // and no start-up toggle.
        MainActivity activity = startMainActivity();
        assertTrue(hasFlag(activity, WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertFalse(hasFlag(activity, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(ContextCompat.getColor(app, R.color.HeaderColor1), headerColor(activity));
        assertNull(shadowOf(app).getNextStartedService());

        SharedPrefs.putBoolean2(app, "FullScreenState", false);
        SharedPrefs.putBoolean2(app, "CheckKeppScreenOnState", true);
        SharedPrefs.putBoolean2(app, "ScreenOrient", false);
        SharedPrefs.putInt2(app, "HeaderColorPostion", 3);
        SharedPrefs.putBoolean2(app, "TunrOnStartupState", true);
        // A new activity reads the changed values; header position 3 maps to HeaderColor4, and
        // start-up sends one "Start" intent.
        activity = startMainActivity();
        assertFalse(hasFlag(activity, WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertTrue(hasFlag(activity, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(ContextCompat.getColor(app, R.color.HeaderColor4), headerColor(activity));
        assertEquals("Start", shadowOf(app).getNextStartedService().getStringExtra("Choice"));

        SharedPrefs.putBoolean2(app, "FlashState", true);
        // With FlashState already true, start-up sends nothing, since a toggle would turn the
        // light off.
        startMainActivity();
        assertNull("already on", shadowOf(app).getNextStartedService());
    }

    @Test
    public void backTurnsTheLightOffWhenSetAndLeavesAtOnceWithoutTheExitDialog() {
        SharedPrefs.putBoolean2(app, "TurnOffBackState", true);
        SharedPrefs.putBoolean2(app, "ShowExitDialog", false);
        SharedPrefs.putBoolean2(app, "FlashState", true);
        MainActivity activity = startMainActivity();
        // The forced-off intent carries CancelFlash 1, and with the dialog off the activity
        // finishes at once.
        activity.onBackPressed();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(1, cancel.getIntExtra("CancelFlash", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeLeavingAndLeavesTheLightOnByDefault() {
        SharedPrefs.putBoolean2(app, "FlashState", true);
        MainActivity activity = startMainActivity();
        // With defaults, no service intent is sent, the dialog is shown and the activity keeps
        // running until OK is clicked.
        activity.onBackPressed();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle lets the click's work run before the check that the activity is finishing.
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void volumeKeysDoTheChosenAction() {
        MainActivity activity = startMainActivity();
        KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // With no action chosen, onKeyDown falls through to the default handling and returns
        // false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volumeUp));
        assertNull(shadowOf(app).getNextStartedService());

        SharedPrefs.putInt2(app, "VolumeActionChoice", 1);
        // Choice 1 consumes the key and sends a toggle.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volumeUp));
        assertEquals("Start", shadowOf(app).getNextStartedService().getStringExtra("Choice"));
    }

    @Test
    public void appStartLogsUncaughtExceptionsThroughCrashlyticsThenHandsThemOn() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // A recording handler takes the default's place so the test can see what is passed on; the
        // finally block restores the old handler so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, th) -> handedOn.add(th));
        try {
            // Calling onCreate again installs the app's handler on top of the recording one.
            app.onCreate();
            IllegalStateException boom = new IllegalStateException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            // The first entry under this log tag must be an error whose message contains the
            // exception's type and message.
            ShadowLog.LogItem item = ShadowLog.getLogsForTag("FirebaseCrashlytics").get(0);
            assertEquals(Log.ERROR, item.type);
            assertTrue(item.msg.contains("IllegalStateException: boom"));
            assertEquals(Collections.singletonList(boom), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}

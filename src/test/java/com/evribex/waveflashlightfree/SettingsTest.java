/*
 * Exercises MainActivity's settings rows and checks that each click saves the matching preference
 * and applies its effect to the window, orientation, labels and views. Toggles go through
 * assertToggleSaves and list dialogs through choose; both click a row and then read back the saved
 * value. Pro-only parts are switched on by storing SoundMute as true. The purchase path relies on
 * the AppStoreBilling stub, whose owned set is static, so the test resets it in a finally block.
 */
package com.evribex.waveflashlightfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import appstore.AppStoreBilling;

public class SettingsTest extends AppTestBase {

    /**
     * before is both the expected starting check state and the default given to getBoolean2, so a
     * key that was never written would read back as before and fail the last assertion; keys must
     * match the app's own spelling.
     */
    private void assertToggleSaves(MainActivity activity, int row, String key, boolean before) {
        CheckedTextView view = activity.findViewById(row);
        assertEquals(before, view.isChecked());
        view.performClick();
        assertEquals(!before, view.isChecked());
        assertEquals(!before, SharedPrefs.getBoolean2(app, key, before));
    }

    @Test
    public void eachToggleSavesItsPreference() {
        MainActivity activity = startMainActivity();
        assertToggleSaves(activity, R.id.CheckCancelBack, "TurnOffBackState", false);
        assertToggleSaves(activity, R.id.ShowExit, "ShowExitDialog", true);
        assertToggleSaves(activity, R.id.CheckStartupON, "TunrOnStartupState", false);
        assertToggleSaves(activity, R.id.CheckShakeTorch, "ShakeState", false);
        assertToggleSaves(activity, R.id.CheckShowBattery, "CheckShowBatteryState", true);
        int flags = activity.getWindow().getAttributes().flags;
        assertToggleSaves(activity, R.id.CheckFullScreen, "FullScreenState", true);
        assertToggleSaves(activity, R.id.CheckKeppScreenOn, "CheckKeppScreenOnState", false);
        // XOR of the flags before and after the full-screen and keep-screen-on toggles leaves a
        // bit set in changed only where that flag flipped, in either direction.
        int changed = flags ^ activity.getWindow().getAttributes().flags;
        assertTrue((changed & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((changed & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // ScreenOrient starts true. Turning it off must request landscape and relabel the row, and
        // the label is matched exactly, two spaces included.
        assertToggleSaves(activity, R.id.ScreenOrientation, "ScreenOrient", true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("Screen  Landscape", ((TextView) activity.findViewById(R.id.ScreenOrientation)).getText().toString());
    }

    private void choose(MainActivity activity, int row, int entry) {
        activity.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, entry, entry);
        // The dialog must close itself once an entry is picked.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void actionDialogsSaveTheChoice() {
        MainActivity activity = startMainActivity();
        choose(activity, R.id.WaveActionSel, 1);
        assertEquals(1, SharedPrefs.getInt2(app, "WaveActionChoice", 0));
        choose(activity, R.id.VolumeActionSel, 1);
        assertEquals(1, SharedPrefs.getInt2(app, "VolumeActionChoice", 0));
        assertEquals("Volume keys: Turn the light on/off",
                ((TextView) activity.findViewById(R.id.VolumeActionSel)).getText().toString());
    }

    @Test
    public void headerColourPickerIsProOnlyAndColoursTheTabStrip() {
        // Without the pro flag the header colour row is hidden.
        assertEquals(View.GONE, startMainActivity().findViewById(R.id.ChangeHeaderColor).getVisibility());

        SharedPrefs.putBoolean2(app, "SoundMute", true);
        MainActivity activity = startMainActivity();
        assertEquals(View.GONE, activity.findViewById(R.id.GetProVersion).getVisibility());
        activity.findViewById(R.id.ChangeHeaderColor).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        GridView grid = dialog.findViewById(R.id.HeadColorGrid);
        // Asking for position 1 while passing position 0's view as the recycled one checks that
        // the adapter recolours a reused view instead of keeping its old colour.
        View recycled = grid.getAdapter().getView(1, grid.getAdapter().getView(0, null, grid), grid);
        assertEquals(ContextCompat.getColor(app, R.color.HeaderColor2), ((ColorDrawable) recycled.getBackground()).getColor());
        // Position 2 is what gets saved and maps to HeaderColor3; the saved value does not come
        // from the id argument of 0.
        grid.performItemClick(null, 2, 0);
        assertEquals(2, SharedPrefs.getInt2(app, "HeaderColorPostion", 0));
        assertEquals(ContextCompat.getColor(app, R.color.HeaderColor3),
                ((ColorDrawable) activity.findViewById(R.id.pager_tab_strip).getBackground()).getColor());
    }

    @Test
    public void getProRunsThePurchaseWhichStaysUnpaidUntilTheStoreSaysOwned() {
        MainActivity activity = startMainActivity();
        activity.findViewById(R.id.GetProVersion).performClick();
        assertFalse(pref("SoundMute"));
        // The stub's purchase reports the item as unowned, so the pro flag stays off and the
        // incomplete-purchase toast shows.
        assertEquals(app.getString(R.string.PurchaseIncomplete), ShadowToast.getTextOfLatestToast());

        AppStoreBilling.setOwned(MainActivity.PRO_ITEM, true);
        try {
            activity.findViewById(R.id.GetProVersion).performClick();
            assertTrue(pref("SoundMute"));
        } finally {
            AppStoreBilling.setOwned(MainActivity.PRO_ITEM, false);
        }
    }

    @Test
    public void feedbackAndVideoRowsSendTheirIntents() {
        MainActivity activity = startMainActivity();
        activity.findViewById(R.id.Feedback).performClick();
        // Feedback wraps a mailto SENDTO intent in a chooser, so the mail intent is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        activity.findViewById(R.id.VideoDemo).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("www.youtube.com", video.getData().getHost());
    }
}

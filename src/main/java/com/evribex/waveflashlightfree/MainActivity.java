/*
 * Builds the two-page pager and applies the saved window settings each time the activity is
 * created: full screen, keep-screen-on, orientation, header colour and an optional start-up toggle
 * of the light. Back and the volume keys read further settings at the moment they are pressed. All
 * settings go through SharedPrefs when needed; only the two static fields hold state between
 * calls.
 */
package com.evribex.waveflashlightfree;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import appstore.AppStoreBilling;

/**
 * The launcher: a pager with the main page first and the settings page second. It applies the
 * settings that the settings page saves when it starts and on Back and the volume keys.
 */
public class MainActivity extends AppCompatActivity {

    /** Set while the activity lives; FlashLightService opens it when it is null. */
    public static MainActivity instance;
    /** Set by LightScreen when an interstitial ad is due; ads are not part of this build. */
    public static int interstitialPending = 0;

    /**
     * Product id passed to AppStoreBilling.purchase.
     */
    static final String PRO_ITEM = "pro_version";
    /**
     * Twelve colours indexed by "HeaderColorPostion"; saved position 3 picks HeaderColor4.
     */
    private static final int[] HEADER_COLORS = {R.color.HeaderColor1, R.color.HeaderColor2,
            R.color.HeaderColor3, R.color.HeaderColor4, R.color.HeaderColor5, R.color.HeaderColor6,
            R.color.HeaderColor7, R.color.HeaderColor8, R.color.HeaderColor9, R.color.HeaderColor10,
            R.color.HeaderColor11, R.color.HeaderColor12};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        ViewPager pager = findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for
        // that position, so each page is built once per fragment manager.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new FlashlightFragment() : new SettingsFragment();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.Flashlight : R.string.Settings);
            }
        });

        Window window = getWindow();
        // Defaults to full screen when never saved.
        boolean fullScreen = SharedPrefs.getBoolean2(this, "FullScreenState", true);
        if (fullScreen) {
            // The window flags and the decor view's full-screen bit are set from the same value,
            // so the window and the status bar agree.
            WindowFlagHelper.addFullscreenFlags(window);
        } else {
            WindowFlagHelper.clearFullscreenFlags(window);
        }
        WindowFlagHelper.applyFullscreenState(window, fullScreen);
        // The flag is only ever added here; a window from a fresh onCreate starts without it, so
        // turning the setting off takes effect at the next creation.
        if (SharedPrefs.getBoolean2(this, "CheckKeppScreenOnState", false))
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setScreenOrientation(SharedPrefs.getBoolean2(this, "ScreenOrient", true));
        // The saved position must be 0 to 11, the index range of HEADER_COLORS.
        int headerColor = HEADER_COLORS[SharedPrefs.getInt2(this, "HeaderColorPostion", 0)];
        findViewById(R.id.pager_tab_strip).setBackgroundColor(ContextCompat.getColor(this, headerColor));
        // startFlashService toggles, so it is sent only when FlashState says the light is off;
        // otherwise start-up would turn an already lit torch off.
        if (SharedPrefs.getBoolean2(this, "TunrOnStartupState", false)
                && !SharedPrefs.getBoolean2(this, "FlashState", false))
            FlashlightFragment.startFlashService(this, false);
    }

    @Override
    protected void onDestroy() {
        // The field is cleared only while it still holds this activity, so a newer instance that
        // has already set it stays recorded.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    public void setScreenOrientation(boolean portrait) {
        // onCreate's default of true gives portrait.
        setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /** Buys the pro version through the app store; only an owned item makes the app pro. */
    public void queryAndPurchase() {
        // A false result stores nothing and shows a long toast.
        if (AppStoreBilling.purchase(PRO_ITEM)) {
            SharedPrefs.putBoolean2(this, "SoundMute", true);
        } else {
            Toast.makeText(this, R.string.PurchaseIncomplete, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Cancel forces the light off rather than toggling; this runs before the dialog, so the
        // light stays off even if the user then picks Cancel.
        if (SharedPrefs.getBoolean2(this, "TurnOffBackState", false)
                && SharedPrefs.getBoolean2(this, "FlashState", false))
            FlashlightFragment.startFlashService(this, true);
        // The dialog defaults to shown; OK finishes the activity and Cancel only dismisses the
        // dialog.
        if (SharedPrefs.getBoolean2(this, "ShowExitDialog", true)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.ExitQuestion)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                    .setNegativeButton(R.string.Cancel, null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int choice = SharedPrefs.getInt2(this, "VolumeActionChoice", 0);
        // Returning true consumes the key, so the volume does not change while an action is
        // chosen; choice 0 leaves both keys to the system.
        if (choice > 0 && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            FlashlightFragment.runAction(this, choice);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

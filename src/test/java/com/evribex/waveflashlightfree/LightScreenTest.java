/*
 * Checks LightScreen's restored colour and brightness, brightness steps, timed colour cycling,
 * pause and resume, the click sound, swipes and closing. The current colour is read back from
 * "ScreenColor2", so each colour assertion also checks that the screen saves every change.
 */
package com.evribex.waveflashlightfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class LightScreenTest extends AppTestBase {

    private LightScreen start() {
        // setup runs create, start and resume, so the screen has applied its saved settings before
        // the test touches it.
        return Robolectric.buildActivity(LightScreen.class).setup().get();
    }

    private int color() {
        return SharedPrefs.getInt2(app, "ScreenColor2", 0);
    }

    private float brightness(LightScreen screen) {
        // Window brightness runs from 0 to 1, while the saved value is a percentage, so 40 reads
        // as 0.40.
        return screen.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void restoresColourAndBrightnessAndStepsBrightness() {
        SharedPrefs.putInt2(app, "ScreenColor2", Color.GREEN);
        SharedPrefs.putInt2(app, "BrightnessScreenValue", 40);
        LightScreen screen = start();
        assertEquals(Color.GREEN, ((ColorDrawable) screen.findViewById(R.id.ScreenLightLay).getBackground()).getColor());
        assertEquals(0.40f, brightness(screen), 0.001f);

        // Each plus or minus click moves 5 points: 40 goes to 45, then two minus clicks go to 35,
        // which is also saved.
        screen.findViewById(R.id.PlusIcon).performClick();
        assertEquals(0.45f, brightness(screen), 0.001f);
        screen.findViewById(R.id.MinusIcon).performClick();
        screen.findViewById(R.id.MinusIcon).performClick();
        assertEquals(0.35f, brightness(screen), 0.001f);
        assertEquals(35, SharedPrefs.getInt2(app, "BrightnessScreenValue", 0));
    }

    @Test
    public void playCyclesColoursAtThePickedSpeedUntilStopped() {
        SharedPrefs.putInt2(app, "StrobeNumberPostion2", 4); // a step every 2000 / 4 ms
        // With 4 the step is 500 ms: the colour is green at 499 ms and cyan at 500 ms.
        LightScreen screen = start();
        ImageView play = screen.findViewById(R.id.PlayAnimation);

        // Play swaps its icon to stop and shows green at once.
        play.performClick();
        assertEquals(R.drawable.ic_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertEquals(Color.GREEN, color());
        idleFor(499);
        assertEquals(Color.GREEN, color());
        idleFor(1);
        assertEquals(Color.CYAN, color());

        // Stopping swaps the icon back and freezes the colour: 2000 ms later it is still cyan.
        play.performClick();
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        idleFor(2000);
        assertEquals(Color.CYAN, color());
    }

    @Test
    public void pausingWhilePlayingResumesOnceButNotAfterTheUserStops() {
        SharedPrefs.putInt2(app, "StrobeNumberPostion2", 4);
        ActivityController<LightScreen> controller = Robolectric.buildActivity(LightScreen.class).setup();
        View play = controller.get().findViewById(R.id.PlayAnimation);
        play.performClick();
        // Pausing and resuming while playing moves the cycle on to cyan with no time passing.
        controller.pause().resume();
        assertEquals(Color.CYAN, color());

        // After the user stops, a pause and resume does not restart the cycle, and the colour
        // stays cyan through 2000 ms.
        play.performClick();
        controller.pause().resume();
        idleFor(2000);
        assertEquals(Color.CYAN, color());
    }

    @Test
    public void eachClickPlaysTheSoundToTheEndAndReleasesThePlayer() {
        // Registers the sound resource as a 100 ms clip with no preparation delay, so the players
        // finish during idleFor(100).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.screen_sound),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects a shadow for every MediaPlayer the screen creates.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        LightScreen screen = start();
        screen.findViewById(R.id.PlayAnimation).performClick();
        screen.findViewById(R.id.PlayAnimation).performClick();
        // Each click creates its own player, and both reach END once the clip ends, so each is
        // released after it finishes.
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        idleFor(100);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    private void swipe(View view, float fromX, float toX) {
        // A down, move and up sequence 10 ms apart along y = 500; a fromX greater than toX swipes
        // left.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 500, 0));
    }

    @Test
    public void swipesStepThroughColours() {
        LightScreen screen = start();
        View layout = screen.findViewById(R.id.ScreenLightLay);
        // A left swipe gives HeaderColor5, and the right swipe after it gives white.
        swipe(layout, 400, 100);
        assertEquals(ContextCompat.getColor(app, R.color.HeaderColor5), color());
        swipe(layout, 100, 400);
        assertEquals(Color.WHITE, color());
    }

    @Test
    public void cancelClosesTheScreen() {
        // Reset so the check that cancel adds one does not depend on earlier tests.
        MainActivity.interstitialPending = 0;
        LightScreen screen = start();
        screen.findViewById(R.id.CancelScreen).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(1, MainActivity.interstitialPending);
    }
}

/*
 * Runs a full-screen light whose background color, window brightness and color animation the user
 * controls. onCreate restores the persisted color, brightness and speed, then wires up the
 * buttons, the speed picker and a swipe detector. Swipes fade through one palette. The play button
 * starts a self-posting Handler chain: each step finds the stored color in a second palette, fades
 * to the next entry, stores it and posts the following step. Both paths write the shared
 * ScreenColor2 key and colorAnimator field, and both divide their timings by strobeIndex. Pausing
 * stops a running chain and resuming restarts it.
 */
package com.evribex.waveflashlightfree;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Objects;

public class LightScreen extends AppCompatActivity {
    /**
     * Runs the delayed play-cycle steps on the thread that built the activity; its queue is
     * cleared before each new step is posted, on stop, on pause and on destroy.
     */
    private final Handler handler;
    /**
     * Speed from the picker, 0 to 9. It divides the cycle delay and both fade durations, so each
     * use first turns 0 into 1. At 4, a play step is posted every 500 ms and fades in 250 ms.
     */
    private int strobeIndex;
    /**
     * Window brightness in percent, kept between 1 and 100 by the plus and minus buttons and
     * persisted under BrightnessScreenValue; onCreate replaces this initial value with the stored
     * one.
     */
    private int brightness = 80;
    /**
     * True while the play cycle runs; onPlayClicked flips it and onPause clears it.
     */
    private boolean flashing = false;
    /**
     * Goes false only when a pause stops a running cycle, which tells the next onResume to restart
     * it.
     */
    private boolean canResumeFlash = true;
    /**
     * Shared by the play cycle and by swipes, so whichever starts last replaces the reference to
     * the earlier one.
     */
    private ValueAnimator colorAnimator;
    private GestureDetector gestureDetector;
    /**
     * Set in onStart so that the first focus gain afterwards does not apply the window settings a
     * second time.
     */
    private boolean skipNextFocus;

    /**
     * Looper.myLooper() is non-null only on a thread with a looper, such as the main thread that
     * creates activities; on any other thread requireNonNull throws here.
     */
    public LightScreen() {
        handler = new Handler(Objects.requireNonNull(Looper.myLooper()));
    }

    /**
     * Runs one step of the play cycle and schedules the next; does nothing when active is false.
     * strobeIndex 0 is treated as 1 because it is used as a divisor.
     */
    private void startColorCycle(boolean active, LinearLayout linearLayout, int indexGiven, int colorIndex, int[] colors) {
        if (active) {
            if (strobeIndex == 0) {
                strobeIndex = 1;
            }

            startColorAnimator(linearLayout, indexGiven, colorIndex, colors, strobeIndex);

            try {
                // Drops any step still queued, so toggling or resuming never leaves two chains
                // posting in parallel.
                handler.removeCallbacksAndMessages(null);
            } catch (Exception e) {

            }

            if (strobeIndex == 0) {
                strobeIndex = 1;
            }

            // With strobeIndex 1 the next step comes after 2000 ms; at 5 it comes after 400 ms.
            int delay = 2000;
            handler.postDelayed(() -> {
                scheduleNextCycle(linearLayout, indexGiven, colorIndex, colors);
            }, delay / strobeIndex);
        }
    }

    /**
     * Fades the layout from colors[colorIndex] to the next entry, wrapping from the last entry back
     * to colors[0]. With indexGiven 0 the start index is looked up from the persisted color, which
     * is how scheduled steps advance.
     */
    private void startColorAnimator(LinearLayout linearLayout, int indexGiven, int colorIndex, int[] colors, int speed) {
        int nextColor;
        // Read before the new target is stored; with indexGiven 0 it decides where the fade
        // starts.
        int savedColor = SharedPrefs.getInt2(getApplicationContext(), "ScreenColor2", Color.WHITE);

        if (indexGiven == 0) {
            colorIndex = findColorIndex(savedColor, colors);
        }

        // On failure the previous animator is kept
        if (colorIndex < colors.length - 1) {
            int next = colorIndex + 1;
            nextColor = colors[next];

            try {
                this.colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colors[next - 1], nextColor);
            } catch (Exception e) {

            }
        } else {
            nextColor = colors[0];

            try {
                this.colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colors[colors.length - 1], nextColor);
            } catch (Exception e) {

            }
        }

        // Stored before the fade runs, so the next scheduled step looks up this target and moves
        // one entry further along.
        SharedPrefs.putInt2(getApplicationContext(), "ScreenColor2", nextColor);

        try {
            // Clears listeners so that an animator kept after a failed creation does not end up
            // with two.
            this.colorAnimator.removeAllUpdateListeners();
            this.colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    linearLayout.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                }
            });
            // speed arrives already raised to at least 1. At 2 the fade takes 500 ms inside a 1000
            // ms step, so the color holds for the rest of the step.
            this.colorAnimator.setDuration(1000 / speed);
            this.colorAnimator.start();
        } catch (Exception e3) {

        }
    }

    /**
     * Returns the index of color in colors, searching from 1 because slot 0 holds the current
     * color itself. The caller's array is changed: on a match, slot 0 is overwritten so it no
     * longer duplicates that color. With no match the result is 0 and slot 0 stays as it was,
     * except for Color.WHITE, which maps to 1, and Color.DKGRAY, which maps to the last index.
     */
    private int findColorIndex(int color, int[] colors) {
        int fallbackIndex = 1;
        // The ColorChanged flag is set on every call, whether or not a match is found.
        SharedPrefs.putBoolean2(getApplicationContext(), "ColorChanged", true);
        int index = 1;
        // With the play palette and GREEN stored, slot 2 matches, slot 0 becomes GRAY and 2 is
        // returned. A color absent from slot 1 onward leaves the loop with 0.
        while (true) {
            if (index >= colors.length) {
                index = 0;
                break;
            } else if (color == colors[index]) {
                colors[0] = Color.GRAY;
                break;
            } else {
                index++;
            }
        }
        if (index == 0) {
            if (color == Color.WHITE) {
                colors[0] = Color.GRAY;
                return fallbackIndex;
            } else if (color == Color.DKGRAY) {
                fallbackIndex = colors.length - 1;
                colors[0] = Color.GRAY;
                return fallbackIndex;
            }
        }
        return index;
    }

    /**
     * When flashing, starts a cycle from the persisted color; otherwise it cancels pending steps,
     * and the fade already running still finishes.
     */
    private void refreshColorCycle() {
        if (flashing) {
            int savedColor = SharedPrefs.getInt2(getApplicationContext(), "ScreenColor2", Color.WHITE);
            LinearLayout linearLayout = findViewById(R.id.ScreenLightLay);
            // A fresh palette is built on each start. Later steps reuse this same array, so the
            // slot 0 change made by findColorIndex carries over to them.
            startColorCycle(true, linearLayout, 0, 0, new int[]{savedColor, Color.WHITE, Color.GREEN, Color.CYAN, Color.BLUE, ContextCompat.getColor(getApplicationContext(), R.color.BluePink), Color.MAGENTA, ContextCompat.getColor(getApplicationContext(), R.color.PinkRed), Color.RED, ContextCompat.getColor(getApplicationContext(), R.color.Orange), Color.YELLOW, Color.DKGRAY});
            return;
        }
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {

        }
    }

    /**
     * Plays when DefaultSound is on (default true), or when SoundState is on with a SoundValue
     * above 0. For example, DefaultSound off, SoundState on and SoundValue 0 stays silent.
     */
    private void playClickSound() {
        boolean playSound = SharedPrefs.getBoolean2(getApplicationContext(), "DefaultSound", true);
        boolean soundState = SharedPrefs.getBoolean2(getApplicationContext(), "SoundState", false);
        int soundValue = SharedPrefs.getInt2(getApplicationContext(), "SoundValue", 50);

        if (soundState && soundValue > 0) {
            playSound = true;
        }

        if (playSound) {
            MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.screen_sound);
            if (player != null) {
                // Each click creates a new player, so it is released when its clip ends.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mediaPlayer.release();
                    }
                });
                player.setLooping(false);
                // create() has already prepared the player, so it starts at once.
                try {
                    player.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Applies the helper's window settings; any failure is ignored so the screen keeps running.
     */
    private void applyWindowFlags() {
        try {
            Window window = getWindow();
            WindowUiHelper.applyImmersiveMode(window);
            WindowUiHelper.applyStableLayout(window);
        } catch (Exception e) {

        }
    }

    /**
     * Runs the next step with the same palette array and arguments.
     */
    private void scheduleNextCycle(LinearLayout linearLayout, int indexGiven, int colorIndex, int[] colors) {
        startColorCycle(true, linearLayout, indexGiven, colorIndex, colors);
    }

    /**
     * Persists only a real change, under StrobeNumberPostion2, which onCreate reads first; the new
     * speed applies from the next step or swipe.
     */
    private void onStrobeChanged(NumberPicker numberPicker, int oldVal, int newVal) {
        if (newVal != oldVal) {
            strobeIndex = newVal;
            SharedPrefs.putInt2(getApplicationContext(), "StrobeNumberPostion2", strobeIndex);
        }
    }

    /**
     * Toggles flashing and the icon, then refreshColorCycle starts or stops the cycle to match; a
     * failing sound never blocks the toggle.
     */
    private void onPlayClicked(ImageView imageView, View view) {
        try {
            playClickSound();
        } catch (Exception e) {

        }

        int icon;

        if (flashing) {
            flashing = false;
            icon = R.drawable.ic_play;
        } else {

            flashing = true;
            icon = R.drawable.ic_stop;
        }

        imageView.setImageResource(icon);
        refreshColorCycle();
    }

    private void onCancelClicked(View view) {
        try {
            playClickSound();
        } catch (Exception e) {

        }

        // Leaves through onBackPressed, so the same flag handling applies as for the back key.
        onBackPressed();
    }

    private void onPlusClicked(View view) {
        // Steps of 5 capped at 100: 95 goes to 100, and 100 stays.
        if (brightness < 100) {
            brightness = brightness + 5;
        }

        if (brightness > 100) {
            brightness = 100;
        }

        setWindowBrightness(LightScreen.this, brightness);
        SharedPrefs.putInt2(getApplicationContext(), "BrightnessScreenValue", brightness);
    }

    private void onMinusClicked(View view) {
        // The floor is 1, not 0: from 5 the step gives 0, which becomes 1; from 1 it gives -4,
        // also 1. The next plus then gives 6.
        if (brightness > 0) {
            brightness = brightness - 5;
        }

        if (brightness <= 0) {
            brightness = 1;
        }

        setWindowBrightness(LightScreen.this, brightness);
        SharedPrefs.putInt2(getApplicationContext(), "BrightnessScreenValue", brightness);
    }

    private boolean onScreenTouch(View view, MotionEvent motionEvent) {
        // The listener leaves onDown unhandled, so the detector reports false on a down event and
        // this returns true. That keeps the move and up events coming to the layout, and onFling
        // needs them.
        return !gestureDetector.onTouchEvent(motionEvent);
    }

    private void setWindowBrightness(Activity activity, int percent) {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        // Maps percent to the 0.0 to 1.0 range the window expects: 80 gives 0.8.
        attributes.screenBrightness = percent / 100.0f;
        activity.getWindow().setAttributes(attributes);
    }

    @Override
    public void onBackPressed() {
        // Sets MainActivity.interstitialPending to 1 unless SoundMute is on.
        if (!SharedPrefs.getBoolean2(getApplicationContext(), "SoundMute", false)) {
            try {
                MainActivity.interstitialPending = 1;
            } catch (Exception e) {

            }
        }

        try {
            // If the default handling throws, finish() still closes the screen.
            super.onBackPressed();
        } catch (Exception unused) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        Window window = getWindow();
        // Only a top-level window, one with no container, requests the feature, and it must be
        // requested before setContentView. The platform call is the fallback if the support call
        // throws.
        if (window.getContainer() == null) {
            try {
                supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {

                try {
                    window.requestFeature(Window.FEATURE_NO_TITLE);
                } catch (Exception e2) {

                }
            }
        }

        try {
            // Keeps the display on while this window is visible.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e3) {

        }

        super.onCreate(bundle);
        setContentView(R.layout.screen_light);

        int savedColor = SharedPrefs.getInt2(getApplicationContext(), "ScreenColor2", Color.WHITE);

        LinearLayout linearLayout = findViewById(R.id.ScreenLightLay);

        // Shows the persisted color at once; no cycle runs until play is tapped.
        linearLayout.setBackgroundColor(savedColor);

        brightness = SharedPrefs.getInt2(getApplicationContext(), "BrightnessScreenValue", 80);

        setWindowBrightness(LightScreen.this, brightness);

        final ImageView playIcon = findViewById(R.id.PlayAnimation);

        ImageView cancelIcon = findViewById(R.id.CancelScreen);

        NumberPicker numberPicker = findViewById(R.id.numberPicker);

        ImageView plusIcon = findViewById(R.id.PlusIcon);

        ImageView minusIcon = findViewById(R.id.MinusIcon);

        // StrobeNumberPostion serves only as the default when StrobeNumberPostion2 has never been
        // written; the picker writes only the second key.
        strobeIndex = SharedPrefs.getInt2(getApplicationContext(), "StrobeNumberPostion", 0);
        strobeIndex = SharedPrefs.getInt2(getApplicationContext(), "StrobeNumberPostion2", strobeIndex);

        // Ten labels, "0" to "9", match the picker's range of max minus min plus one values, which
        // is the count setDisplayedValues requires.
        String[] labels = new String[10];

        for (int value = 0; value < 10; value++) {
            labels[value] = String.valueOf(value);
        }
        numberPicker.setMaxValue(labels.length - 1);
        numberPicker.setMinValue(0);
        numberPicker.setDisplayedValues(labels);
        numberPicker.setValue(strobeIndex);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                onStrobeChanged(numberPicker, oldVal, newVal);
            }
        });

        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPlayClicked(playIcon, view);
            }
        });

        cancelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelClicked(view);
            }
        });

        plusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPlusClicked(view);
            }
        });

        minusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMinusClicked(view);
            }
        });

        // The swipe listener takes the color shown at start; its palette is separate from the play
        // cycle's.
        this.gestureDetector = new GestureDetector(getApplicationContext(), new FlingColorListener(linearLayout, savedColor));

        linearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return onScreenTouch(view, motionEvent);
            }
        });
    }


    /**
     * Swiping left over the layout fades to the next palette color and swiping right to the
     * previous one, wrapping both ways, and each target is persisted under ScreenColor2. The index
     * is found from the start color on the first accepted swipe only. Later swipes step from
     * colorIndex without re-reading the stored color.
     */
    class FlingColorListener extends GestureDetector.SimpleOnGestureListener {

        int colorIndex = 0;
        /**
         * Turns 1 on the first accepted swipe and stays so.
         */
        int cycling = 0;
        int currentColor;
        final int[] colors;
        final LinearLayout layout;

        FlingColorListener(final LinearLayout linearLayout, int color) {
            currentColor = color;

            // Slot 0 holds the start color until findColorIndex finds that color further on and
            // replaces slot 0 with GRAY. With WHITE at start, slot 1 matches, so the first left
            // swipe goes to slot 2 and a right swipe goes to GRAY.
            colors = new int[]{
                    currentColor,
                    Color.WHITE,
                    ContextCompat.getColor(getApplicationContext(), R.color.HeaderColor5),
                    Color.GREEN,
                    ContextCompat.getColor(getApplicationContext(), R.color.HeaderColor1),
                    Color.BLUE,
                    ContextCompat.getColor(getApplicationContext(), R.color.HeaderColor3),
                    Color.MAGENTA,
                    ContextCompat.getColor(getApplicationContext(), R.color.HeaderColor9),
                    ContextCompat.getColor(getApplicationContext(), R.color.HeaderColor10),
                    ContextCompat.getColor(getApplicationContext(), R.color.HeaderColor7),
                    Color.YELLOW,
                    Color.DKGRAY
            };

            layout = linearLayout;
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
            int minDistance = 70;

            // A left swipe needs the finger to end more than 70 px left of where it began, moving
            // faster than 50 px per second horizontally.
            if (motionEvent.getX() - motionEvent2.getX() > minDistance && Math.abs(velocityX) > 50.0f) {
                if (cycling == 0) {
                    cycling = 1;
                    colorIndex = findColorIndex(currentColor, colors);
                }

                if (colorIndex < colors.length - 1) {
                    colorIndex = colorIndex + 1;
                    currentColor = colors[colorIndex];

                    try {
                        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colors[colorIndex - 1], currentColor);
                    } catch (Exception e) {

                    }
                } else {
                    // Past the last slot the index wraps to 0, fading from DKGRAY to slot 0.
                    colorIndex = 0;
                    currentColor = colors[colorIndex];

                    try {
                        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colors[colors.length - 1], currentColor);
                    } catch (Exception e2) {

                    }
                }

                SharedPrefs.putInt2(getApplicationContext(), "ScreenColor2", currentColor);

                try {
                    colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                            updateBackground(valueAnimator);
                        }

                        private void updateBackground(ValueAnimator valueAnimator) {
                            FlingColorListener.this.layout.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                        }
                    });

                    if (strobeIndex == 0) {
                        strobeIndex = 1;
                    }

                    // At speed 3 a swipe fade lasts 400 ms; at 1 it lasts 1200 ms.
                    colorAnimator.setDuration(1200 / strobeIndex);

                } catch (Exception unused) {
                    // Nothing is started if the animator could not be set up.
                    return false;
                }

            } else if (!(motionEvent2.getX() - motionEvent.getX() > minDistance) || !(Math.abs(velocityX) > 50.0f)) {
                return false;

            } else {
                if (cycling == 0) {
                    cycling = 1;
                    colorIndex = findColorIndex(currentColor, colors);
                }

                if (colorIndex > 0) {
                    colorIndex = colorIndex - 1;
                    currentColor = colors[colorIndex];

                    try {

                        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colors[colorIndex + 1], currentColor);
                    } catch (Exception unused3) {

                    }

                } else {

                    // Below slot 0 the index wraps to the last slot, DKGRAY, fading from slot 0.
                    colorIndex = colors.length - 1;
                    currentColor = colors[colorIndex];

                    try {

                        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), colors[0], currentColor);
                    } catch (Exception e4) {

                    }
                }

                SharedPrefs.putInt2(getApplicationContext(), "ScreenColor2", currentColor);

                try {

                    colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                            updateBackground(valueAnimator);
                        }

                        private void updateBackground(ValueAnimator valueAnimator) {
                            FlingColorListener.this.layout.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                        }
                    });

                    if (strobeIndex == 0) {
                        strobeIndex = 1;
                    }

                    colorAnimator.setDuration(1200 / strobeIndex);
                } catch (Exception unused4) {
                    return false;
                }
            }

            try {
                colorAnimator.start();
                // Returns false whether or not the fade started.
                return false;
            } catch (Exception unused5) {
                return false;
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Clears queued steps so that none run against a destroyed screen.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Only a running cycle is stopped, and only then does canResumeFlash go false, so
            // onResume restarts just what was running; the play icon keeps showing stop.
            if (!flashing) {
                return;
            }
            try {
                handler.removeCallbacksAndMessages(null);
            } catch (Exception unused) {
            }
            this.canResumeFlash = false;
            this.flashing = false;
        } catch (Exception unused2) {
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
        } catch (Exception unused) {
        }
        try {
            // Restarts the cycle that onPause stopped, from the persisted color.
            if (!this.canResumeFlash) {
                this.canResumeFlash = true;
                this.flashing = true;
                refreshColorCycle();
            }
        } catch (Exception unused2) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart applies the window settings itself, so the focus gain that follows is skipped.
        this.skipNextFocus = true;
        applyWindowFlags();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (this.skipNextFocus) {
                this.skipNextFocus = false;
                return;
            }
            // Later focus gains apply them again.
            applyWindowFlags();
        }
    }
}

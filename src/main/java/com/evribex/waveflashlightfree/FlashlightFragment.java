/*
 * Turns user input on the main page (a tap, a shake or a wave) into toggles sent to
 * FlashLightService, and keeps the page's torch icon and battery text in step with broadcasts.
 * onStart first shows the saved FlashState, because the blink receiver only reports later changes.
 * It then registers each receiver or sensor listener whose setting is on, and onStop releases
 * every one of them. setupBatteryInfo and the two sensor methods read their setting afresh on each
 * call.
 */
package com.evribex.waveflashlightfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * The main page: the torch button, the strobe picker and the battery level, plus the shake and
 * wave sensors. Receivers and listeners are registered with the application context, which is
 * also the context the settings page hands in, so either side can unregister them. A true
 * restart argument unregisters the old receiver or listener before the setting is read again.
 */
public class FlashlightFragment extends Fragment {

    /** A shake is an acceleration above this many g, at most once per SHAKE_INTERVAL_MS. */
    private static final float SHAKE_THRESHOLD_G = 2.5f;
    /**
     * Minimum gap between two shake toggles, so one shake whose readings stay above the threshold
     * for several events toggles only once.
     */
    private static final long SHAKE_INTERVAL_MS = 1000;

    private ImageView flashButton;
    private TextView batteryText;
    /**
     * Uptime before which further shakes are ignored; it starts at 0, so the first shake always
     * counts.
     */
    private long nextShakeTime;

    /**
     * Mirrors the service's blink broadcasts onto the button; a missing "blinkingState" extra
     * reads as 0 and shows the light off.
     */
    private final BroadcastReceiver blinkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showTorch(intent.getIntExtra("blinkingState", 0) == 1);
        }
    };

    /**
     * Refreshes the battery text on every battery change while it is registered.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showBatteryLevel(intent);
        }
    };

    private final SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Magnitude of the acceleration vector in g, gravity included, so a device at rest
            // reads about 1; readings (20, 15, 5) m/s² give sqrt(650) ≈ 25.5, about 2.6 g, which
            // passes the 2.5 g threshold.
            float x = event.values[0], y = event.values[1], z = event.values[2];
            double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
            // Uptime is monotonic, so a wall-clock change cannot block or release the next shake.
            long now = SystemClock.uptimeMillis();
            if (gForce > SHAKE_THRESHOLD_G && now >= nextShakeTime) {
                // The deadline moves forward before toggling; a shake at 5000 ms blocks further
                // toggles until 6000 ms.
                nextShakeTime = now + SHAKE_INTERVAL_MS;
                // This toggles rather than turns on, so a second shake after the gap turns the
                // light off again; requireContext throws if the fragment has no context when an
                // event arrives.
                startFlashService(requireContext().getApplicationContext(), false);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final SensorEventListener waveListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // A hand over the sensor reads nearer than its maximum range.
            if (event.values[0] < event.sensor.getMaximumRange()) {
                // The choice is read again on every event, so a change on the settings page
                // applies without re-registering; every reading below the maximum range runs the
                // action again.
                Context context = requireContext().getApplicationContext();
                runAction(context, SharedPrefs.getInt2(context, "WaveActionChoice", 0));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /** Toggles the light through FlashLightService; cancel always turns it off. */
    static void startFlashService(Context context, boolean cancel) {
        // Every call sends the same "Start" choice, so the service toggles; whether the light is
        // on is known only from FlashState and the blink broadcast.
        Intent intent = new Intent(context, FlashLightService.class);
        intent.putExtra("Choice", "Start");
        // The extra is present only when forcing the light off.
        if (cancel) intent.putExtra("CancelFlash", 1);
        // The started service must call startForeground soon after starting on Android versions
        // that enforce foreground services; ContextCompat uses plain startService on older ones.
        ContextCompat.startForegroundService(context, intent);
    }

    /** Does entry choice of the WaveAction or VolumeAction array: 1 turns the light on/off. */
    static void runAction(Context context, int choice) {
        // Any other choice, including 0 for none, does nothing.
        if (choice == 1) startFlashService(context, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.flashlight, container, false);
        // The click and picker lambdas capture this application context rather than the activity.
        Context context = inflater.getContext().getApplicationContext();
        flashButton = view.findViewById(R.id.FlashButton);
        flashButton.setOnClickListener(v -> startFlashService(context, false));
        batteryText = view.findViewById(R.id.BatteryText);
        NumberPicker strobePicker = view.findViewById(R.id.StrobePicker);
        // The picker's 0 to 9 positions are saved as an index that FlashLightService reads as a
        // blink period; FlashLightServiceTest shows position 5 as 700 ms on and 700 ms off.
        strobePicker.setMinValue(0);
        strobePicker.setMaxValue(9);
        strobePicker.setValue(SharedPrefs.getInt2(context, "StrobeNumberPostion", 0));
        strobePicker.setOnValueChangedListener((picker, oldValue, newValue) ->
                SharedPrefs.putInt2(context, "StrobeNumberPostion", newValue));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = requireContext().getApplicationContext();
        // Registered before the saved state is shown, so a broadcast sent after FlashState is read
        // still updates the icon.
        context.registerReceiver(blinkReceiver, new IntentFilter("com.evribex.waveflashlightfree.blinkingstate"));
        // Defaults to off when FlashState was never saved.
        showTorch(SharedPrefs.getBoolean2(context, "FlashState", false));
        // Restart is false because onStop has already released everything these calls register.
        setupBatteryInfo(context, false);
        registerShakeSensor(context, false);
        registerWaveSensor(context, false);
    }

    @Override
    public void onStop() {
        Context context = requireContext().getApplicationContext();
        // Each registration from onStart is undone here; the battery receiver goes through
        // stopBatteryInfo because it is registered only when its setting is on.
        context.unregisterReceiver(blinkReceiver);
        stopBatteryInfo(context);
        sensorManager(context).unregisterListener(shakeListener);
        sensorManager(context).unregisterListener(waveListener);
        super.onStop();
    }

    /**
     * Only the icon changes; the light itself is driven by the service.
     */
    private void showTorch(boolean on) {
        flashButton.setImageResource(on ? R.drawable.btn_torch_on : R.drawable.btn_torch_off);
    }

    private void showBatteryLevel(Intent battery) {
        // registerReceiver returns null when no sticky battery broadcast exists yet; the text is
        // then left as it is.
        if (battery == null) return;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Percent by integer division: level 150 on a scale of 200 shows 75, and level 37 with no
        // scale extra shows 37 against the default 100.
        batteryText.setText(getString(R.string.Battery, level * 100 / scale));
    }

    private void stopBatteryInfo(Context context) {
        try {
            // Android throws IllegalArgumentException for a receiver that is not registered, for
            // example when the battery text was turned off; that case is ignored.
            context.unregisterReceiver(batteryReceiver);
        } catch (IllegalArgumentException notRegistered) {
        }
    }

    /** Shows the battery level while "CheckShowBatteryState" is on, and hides it when off. */
    public void setupBatteryInfo(Context context, boolean restart) {
        // Unregistering first lets a switch to off take effect, since the code below only ever
        // registers.
        if (restart) stopBatteryInfo(context);
        // Defaults to shown when the key was never saved.
        boolean show = SharedPrefs.getBoolean2(context, "CheckShowBatteryState", true);
        batteryText.setVisibility(show ? View.VISIBLE : View.GONE);
        // Registering for the sticky battery broadcast returns the last one at once, so the text
        // fills in without waiting for the next change.
        if (show)
            showBatteryLevel(context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
    }

    /** Listens to the accelerometer while "ShakeState" is on: a shake turns the light on/off. */
    public void registerShakeSensor(Context context, boolean restart) {
        // Defaults to off when "ShakeState" was never saved.
        registerSensor(context, restart, shakeListener, Sensor.TYPE_ACCELEROMETER,
                SharedPrefs.getBoolean2(context, "ShakeState", false));
    }

    /** Listens to the proximity sensor while a wave action is chosen: a wave runs it. */
    public void registerWaveSensor(Context context, boolean restart) {
        // Off unless a wave action above 0 is saved.
        registerSensor(context, restart, waveListener, Sensor.TYPE_PROXIMITY,
                SharedPrefs.getInt2(context, "WaveActionChoice", 0) > 0);
    }

    private void registerSensor(Context context, boolean restart, SensorEventListener listener, int type, boolean on) {
        SensorManager sensorManager = sensorManager(context);
        // This step only unregisters; registration below follows the current setting, so a setting
        // turned off ends with no listener.
        if (restart) sensorManager.unregisterListener(listener);
        Sensor sensor = sensorManager.getDefaultSensor(type);
        // A device without this sensor gets null from getDefaultSensor and no listener, with no
        // message.
        if (on && sensor != null)
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    private static SensorManager sensorManager(Context context) {
        // The manager is looked up on every call, with the same application context passed in for
        // both registering and unregistering.
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }
}

/*
 * Drives MainActivity under Robolectric and checks what each control leaves behind: the button
 * icon, saved preferences, registered sensor listeners and started services. Fake sensors are
 * added to the shadow sensor manager before the activity starts. sense() delivers one event to
 * every listener, then reports whether a service start followed. Dialog choices go through
 * chooseWaveAction, which clicks an entry in the latest alert dialog.
 */
package com.evribex.waveflashlightfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class MainPageTest extends AppTestBase {

    @Test
    public void torchButtonTurnsTheTorchOnThenOff() {
        giveFlash();
        MainActivity activity = startMainActivity();
        ImageView button = activity.findViewById(R.id.FlashButton);

        button.performClick();
        // A click only queues a service start, so the torch and FlashState are checked once that
        // single start has run.
        assertEquals(1, runStartedServices());
        assertTrue(torch());
        assertTrue(pref("FlashState"));
        // The icon is compared by the resource id its drawable was created from.
        assertEquals(R.drawable.btn_torch_on, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        runStartedServices();
        assertFalse(torch());
        assertFalse(pref("FlashState"));
        assertEquals(R.drawable.btn_torch_off, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    /**
     * JUnit builds a new test object for each test, so each test gets the shadow of its own app's
     * sensor manager.
     */
    private final ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // A maximum range of 5 lets the proximity test send 5 as far and 0 as near.
        shadowOf(sensor).setMaximumRange(5);
        sensors.addSensor(sensor);
        return sensor;
    }

    private boolean sense(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
        // getNextStartedService removes the start it returns, so a later sense() call sees only
        // the starts left after this one; null means the event started nothing.
        return shadowOf(app).getNextStartedService() != null;
    }

    private void chooseWaveAction(MainActivity activity, int entry) {
        activity.findViewById(R.id.WaveActionSel).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, entry, entry);
    }

    @Test
    public void shakeAndWaveSensorsFollowTheirSettings() {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        MainActivity activity = startMainActivity();
        assertTrue(sensors.getListeners().isEmpty());

        activity.findViewById(R.id.CheckShakeTorch).performClick();
        assertTrue(sense(accelerometer, 30, 0, 0));
        // The same shake, sent straight after the first, must not toggle again.
        assertFalse("one toggle a second", sense(accelerometer, 30, 0, 0));
        // Moving the clock a second past the last toggle means the rest reading below is judged on
        // its values alone: gravity of 9.8 on z is no shake.
        idleFor(1000);
        assertFalse("no shake at rest", sense(accelerometer, 0, 0, 9.8f));
        activity.findViewById(R.id.CheckShakeTorch).performClick();
        assertTrue(sensors.getListeners().isEmpty());

        chooseWaveAction(activity, 1);
        assertFalse("far", sense(proximity, 5));
        assertTrue("near", sense(proximity, 0));
        chooseWaveAction(activity, 0);
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void batteryLevelShowsWhileItsSettingIsOn() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        MainActivity activity = startMainActivity();
        TextView battery = activity.findViewById(R.id.BatteryText);
        assertEquals("Battery: 42%", battery.getText().toString());
        activity.findViewById(R.id.CheckShowBattery).performClick();
        assertEquals(View.GONE, battery.getVisibility());
        activity.findViewById(R.id.CheckShowBattery).performClick();
        assertEquals(View.VISIBLE, battery.getVisibility());
    }
}

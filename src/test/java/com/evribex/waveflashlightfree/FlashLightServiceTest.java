/*
 * Checks FlashLightService end to end: the strobe period, the notification's buttons, relighting
 * after the screen turns off, and a device without a flash. Each test starts the light through
 * FlashlightFragment.startFlashService, the path the app uses, then hands the recorded start to
 * the service.
 */
package com.evribex.waveflashlightfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;

public class FlashLightServiceTest extends AppTestBase {

    private void startLight() {
        FlashlightFragment.startFlashService(app, false);
        runStartedServices();
    }

    @Test
    public void strobeBlinksAtThePickedPeriodUntilTurnedOff() {
        giveFlash();
        SharedPrefs.putInt2(app, "StrobeNumberPostion", 5); // strobeDelays[5] = 700 ms
        startLight();
        assertTrue(torch());
        // Position 5 gives 700 ms: the torch is still on at 699 ms, off at 700 ms and on again at
        // 1400 ms.
        idleFor(699);
        assertTrue(torch());
        idleFor(1);
        assertFalse(torch());
        idleFor(700);
        assertTrue(torch());

        // A second start toggles off, clears FlashState and ends the blinking, checked over 3000
        // ms.
        startLight();
        assertFalse(torch());
        assertFalse(pref("FlashState"));
        idleFor(3000);
        assertFalse(torch());
    }

    @Test
    public void notificationButtonsStartAndStopTheLight() {
        giveFlash();
        startLight();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Applying the notification's remote views gives real buttons, whose clicks are then run
        // as service starts.
        View buttons = notification.contentView.apply(app, new FrameLayout(app));

        buttons.findViewById(R.id.CancelFlash).performClick();
        runStartedServices();
        assertFalse(torch());
        // Cancel turns the torch off and the service stops itself; the next start still goes to
        // the same controller.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        buttons.findViewById(R.id.StartFlash).performClick();
        runStartedServices();
        assertTrue(torch());
        assertTrue(pref("FlashState"));
    }

    @Test
    public void screenOffWithTheLightOnRelightsIt() {
        giveFlash();
        startLight();
        // Screen off with the light on: the service clears FlashState and stops, then exactly one
        // new start relights the torch.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(pref("FlashState"));
        assertEquals(FlashLightService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, runStartedServices());
        assertTrue(torch());
        assertTrue(pref("FlashState"));
    }

    @Test
    public void deviceWithoutFlashClearsFlashStateAndStops() {
        // giveFlash is not called, and FlashState is preset true to show that the service clears
        // it, stops itself and opens no activity.
        SharedPrefs.putBoolean2(app, "FlashState", true);
        startLight();
        assertFalse(pref("FlashState"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

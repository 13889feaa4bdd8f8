/*
 * Gives Robolectric tests the application, a camera with a torch on demand, and a loop that
 * delivers every requested service start to one FlashLightService controller. Tests call giveFlash
 * before starting the light and runStartedServices after each action that starts the service. idle
 * or idleFor then move the main looper so posted and delayed work runs.
 */
package com.evribex.waveflashlightfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.time.Duration;

/** What the tests share: a device with or without a torch, and the one running FlashLightService. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created on the first started intent and reused afterwards, so state held in the service
     * survives between starts within one test.
     */
    protected ServiceController<FlashLightService> service;

    protected void giveFlash() {
        // Declares the flash feature and adds camera "0", the camera whose torch mode torch()
        // reads.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    /** Starts MainActivity as the launcher does, through to resumed. */
    protected MainActivity startMainActivity() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected boolean torch() {
        return shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0");
    }

    protected boolean pref(String key) {
        return SharedPrefs.getBoolean2(app, key, false);
    }

    /** Hands every start the app asked for to one FlashLightService, as Android does; returns how many. */
    protected int runStartedServices() {
        int count = 0;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; count++) {
            // The first intent builds and creates the service; later intents reuse it.
            if (service == null) service = Robolectric.buildService(FlashLightService.class, intent).create();
            // The start id is the loop count, which restarts at 0 on each call.
            service.withIntent(intent).startCommand(0, count);
            // Idling after each start runs what the service posted before the next intent is
            // handed in.
            idle();
        }
        return count;
    }

    protected void idle() {
        // Runs tasks that are due now without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long millis) {
        // Advances the main looper clock and runs delayed tasks as they fall due; the strobe and
        // colour tests time their steps with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

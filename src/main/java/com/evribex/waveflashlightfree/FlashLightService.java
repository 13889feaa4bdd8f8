/*
 * Runs the flashlight as a foreground service, and each start command toggles the light between
 * lit and dark, optionally blinking it. On Android 6.0 and later, onStartCommand drives the torch
 * through CameraManager (toggleTorch, turnTorchOn, turnTorchOff). Otherwise, or when that throws,
 * it drives the legacy Camera through flash parameters and a preview (toggleFlash, startFlash,
 * stopFlash). The FlashState preference carries on/off between calls, and StrobeNumberPostion
 * picks a blink delay from strobeDelays, with 0 meaning steady light. Blinking is a chain of
 * delayed posts on mHandler, each step scheduling the next, so clearing the handler's queue ends
 * the chain.
 */
package com.evribex.waveflashlightfree;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class FlashLightService extends Service {

    /**
     * Legacy camera handle. It is set by Camera.open and reset to null after each
     * stopPreview/release sequence, so openCamera knows to reopen it.
     */
    private Camera camera;
    private Thread thread;
    private Intent blinkIntent;
    /**
     * Applying flashParams lights the flash. offParams is read separately so it can be forced to
     * FLASH_MODE_OFF for the dark half of a blink and for stopping.
     */
    private Camera.Parameters flashParams, offParams;
    private boolean flashOn;
    private int[] strobeDelays;
    private int strobeIndex;
    private List<String> supportedFlashModes;
    private PowerManager.WakeLock wakeLock;
    /**
     * Bound to the looper of the thread that constructs the service, which for a service is the
     * main thread; requireNonNull fails construction on a thread without a looper. Each
     * removeCallbacksAndMessages(null) before a post keeps at most one blink step pending.
     */
    private final Handler mHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
    /**
     * Both come from the latest start intent. isFlashNotif 1 stops stopIfIdle from ending the
     * service, and cancelFlash 1 forces both toggles into their off branch whatever FlashState
     * holds.
     */
    private int isFlashNotif = 0, cancelFlash=0;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no interface; the service is driven only by start intents.
        return null;
    }


    /**
     * Passed to autoFocus when the flash is set to FLASH_MODE_ON; the focus result is ignored.
     */
    private static class NoOpAutoFocusCallback implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {

        }
    }

    /**
     * Lit half of the torch blink. It relights only while a rate above 0 is selected and
     * FlashState is still on, so turning the light off or choosing rate 0 ends the chain here.
     */
    private void strobeOn() {
        strobeIndex = SharedPrefs.getInt2(this, "StrobeNumberPostion", 0);
        flashOn = SharedPrefs.getBoolean2(this, "FlashState", false);
        if (strobeIndex > 0 && flashOn) {
            turnTorchOn(1);
        } else {
            stopIfIdle();
        }
    }

    /**
     * Dark half of the torch blink. It also runs when FlashState is off, so the torch is switched
     * off even if the light was turned off between steps.
     */
    private void strobeOff() {
        strobeIndex = SharedPrefs.getInt2(this, "StrobeNumberPostion", 0);
        flashOn = SharedPrefs.getBoolean2(this, "FlashState", false);
        if (strobeIndex > 0 || !flashOn) {
            turnTorchOff(1);
        }

    }

    /**
     * The legacy blink runs off the main thread. runStrobe darkens, continueStrobe relights
     * through strobeFlash, and restartStrobe darkens again, with each step one delay after the
     * last.
     */
    private void startStrobeThread() {
        thread = new Thread() {
            @Override
            public void run() {
                runStrobe();
            }
        };
        thread.start();
    }

    private void openCamera() {
        if (camera == null)
            try {
                camera = Camera.open();
            } catch (Exception e) {
                // Creating a Toast throws on a thread without a Looper, such as the worker thread
                // that startFlash runs on, so there the error is only printed.
                String fail = getString(R.string.FlashSupport);
                try {
                    Toast.makeText(this, e + ". " + fail, Toast.LENGTH_LONG).show();
                } catch (Throwable t) {
                    e.printStackTrace();
                }
            }

        if (camera != null) {
            flashParams = camera.getParameters();
            offParams = camera.getParameters();
            offParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    private void toggleFlash() {
        flashOn = SharedPrefs.getBoolean2(this, "FlashState", false);
        strobeIndex = SharedPrefs.getInt2(this, "StrobeNumberPostion", 0);
        // The notification's cancel button sets cancelFlash, which takes this branch even when
        // FlashState is already off.
        if (cancelFlash == 1 || flashOn) { // turn the flash off

            SharedPrefs.putBoolean2(this, "FlashState", false);
            if (camera != null) {
                // Camera work runs on a new thread. With no camera held there is nothing to
                // darken, and FlashState was already cleared above.
                thread = new Thread() {
                    @Override
                    public void run() {
                        stopFlash();
                    }
                };
                thread.start();
            }

        } else { // turn the flash on
            thread = new Thread() {
                @Override
                public void run() {
                    startFlash();
                }
            };
            thread.start();

            // Brings up the main screen when it is not showing, unless the SoundMute preference is
            // set.
            if (MainActivity.instance == null && !SharedPrefs.getBoolean2(this, "SoundMute", false)) {
                openMainActivity();
            }

            // FlashState is written here rather than left to startFlash, which runs on its own
            // thread, so the blink steps that read it see the light as on.
            if (strobeIndex > 0 && !flashOn) {
                flashOn = true;
                SharedPrefs.putBoolean2(this, "FlashState", flashOn);
            }

            if (strobeIndex > 0 && flashOn) {
                try {
                    mHandler.removeCallbacksAndMessages(null);
                } catch (Throwable t) {
                }

                // The first dark step follows after one delay. For example, index 9 waits 50 ms,
                // giving 50 ms lit, 50 ms dark and a 100 ms full cycle.
                mHandler.postDelayed(() -> startStrobeThread(), strobeDelays[strobeIndex]);
            }
        }
    }

    /**
     * Torch-API counterpart of toggleFlash. FlashState is written before the torch call, and state
     * 0 makes turnTorchOn/turnTorchOff also handle the widget and wake lock.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void toggleTorch() {
        flashOn = SharedPrefs.getBoolean2(this, "FlashState", false);
        if (cancelFlash == 1 || flashOn) { // turn the torch off
            SharedPrefs.putBoolean2(this, "FlashState", false);
            turnTorchOff(0);
        } else { // turn the torch on
            SharedPrefs.putBoolean2(this, "FlashState", true);
            turnTorchOn(0);
            if (MainActivity.instance == null && !SharedPrefs.getBoolean2(this, "SoundMute", false)) {
                openMainActivity();
            }

        }
    }

    /**
     * Ends the service only when the latest start did not come from the notification's start
     * button (isFlashNotif 1). The foreground notification is removed first.
     */
    private void stopIfIdle() {
        if (isFlashNotif == 0) {
            try {stopForeground(true);} catch (Exception e) {}
            try {stopSelf();} catch (Exception e) {}
        }
    }

    /**
     * Releases only a lock that is actually held, so it can run whether or not acquireWakeLock
     * did.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reuses the single intent built in onCreate; 1 reports lit and 0 reports dark.
     */
    private void broadcastState(int state) {
        blinkIntent.putExtra("blinkingState", state);
        sendBroadcast(blinkIntent);
    }

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (Objects.equals(intent.getAction(), Intent.ACTION_SCREEN_OFF)) {
                flashOn = SharedPrefs.getBoolean2(c, "FlashState", false);
                if (flashOn) {
                    // Stopping runs onDestroy, which releases the camera. Clearing FlashState then
                    // makes the new instance's toggle take its turn-on branch and relight the
                    // flash.
                    Intent intent2 = new Intent(c, FlashLightService.class);
                    intent2.putExtra("Choice", "Start");
                    c.stopService(intent2);
                    SharedPrefs.putBoolean2(c, "FlashState", false);
                    ContextCompat.startForegroundService(c, intent2);
                }
            }
        }
    };

    private void registerScreenOffReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // SCREEN_OFF reaches only receivers registered at runtime, so registration happens in
        // onCreate and is undone in onDestroy.
        registerReceiver(screenOffReceiver, filter);
    }

    private void acquireWakeLock() {
        // Any earlier lock is released first, so repeated turn-ons hold at most one.
        releaseWakeLock();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "waveflashlightfree:mywakelocktag");
        if (wakeLock != null && !wakeLock.isHeld()) {
            // The timeout is 60 * 60 * 1000 = 3,600,000 ms, so the CPU is kept awake for at most
            // one hour even if no turn-off releases it.
            wakeLock.acquire(60 * 60 * 1000L);
        }
    }

    private void openMainActivity() {
        Intent intent2 = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context.
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent2);
    }

    /**
     * Sends FlashWidget an update for all of its ids, so its onUpdate redraws the button from
     * FlashState.
     */
    private void updateWidget(Context context) {
        Intent intent = new Intent(context, FlashWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, FlashWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    private void stopFlash() {

        try {
            // Drops any pending blink step, so the chain cannot relight the flash after this
            // point.
            mHandler.removeCallbacksAndMessages(null);
        } catch (Throwable t) {}

        try {camera.setParameters(offParams);} catch (Throwable t) {}

        if (strobeIndex == 0)
            SharedPrefs.putBoolean2(this, "FlashState", false);

        updateWidget(this);
        releaseWakeLock();

        // The preview is stopped and the camera released so the torch API or another app can use
        // it. Nulling camera makes openCamera reopen it next time.
        try {camera.stopPreview();} catch (Throwable t) {}
        try {camera.release();} catch (Throwable t) {}
        camera = null;

        try {
            broadcastState(0);
        } catch (Throwable ignored) {
        }

        stopIfIdle();
    }

    /**
     * Dark half of the legacy blink. It applies offParams, then schedules continueStrobe one delay
     * later while FlashState is on. When FlashState is off and the rate is 0, it releases the
     * camera and may stop the service; with the light off but a rate still set, the chain just
     * ends.
     */
    private void runStrobe() {
        flashOn = SharedPrefs.getBoolean2(this, "FlashState", false);
        strobeIndex = SharedPrefs.getInt2(this, "StrobeNumberPostion", 0);
        try {camera.setParameters(offParams);} catch (Throwable t) {}
        if (flashOn && camera != null) {
            try {
                mHandler.removeCallbacksAndMessages(null);
            } catch (Throwable t) {
            }

            mHandler.postDelayed(() -> {
                continueStrobe();
            }, strobeDelays[strobeIndex]);
        } else if (strobeIndex == 0) {
            try {camera.stopPreview();} catch (Throwable t) {}
            try {camera.release();} catch (Throwable t) {}
            camera = null;
            stopIfIdle();
        }
    }

    /**
     * Lights the flash through the legacy camera. It uses torch mode when the supported modes list
     * it, and otherwise FLASH_MODE_ON plus an autofocus call.
     */
    private void startFlash() {
        try {mHandler.removeCallbacksAndMessages(null);} catch (Throwable t) {}
        if (flashParams == null) {
            openCamera();
        }

        String flashMode;
        try {
            flashMode = flashParams.getFlashMode();
        } catch (Throwable t) {
            // flashParams is still null when no camera could be opened, so nothing is lit and
            // state is left unchanged.
            return;
        }

        if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
            // supportedFlashModes is filled in onStartCommand, so this needs a start command to
            // have run first.
            if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                flashParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                try {camera.setParameters(flashParams);} catch (Throwable t) {}
            } else {
                flashParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                try {camera.setParameters(flashParams);} catch (Throwable t) {}

                try {
                    camera.autoFocus(new NoOpAutoFocusCallback());
                } catch (Throwable t) {
                    String err = getString(R.string.FlashSupport);
                    try {
                        Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                    } catch (Throwable u) {
                        u.printStackTrace();
                    }
                }
            }
        }

        SharedPrefs.putBoolean2(this, "FlashState", true);
        updateWidget(this);
        acquireWakeLock();
        // A preview is started on a SurfaceTexture that nothing displays.
        try {camera.setPreviewTexture(new SurfaceTexture(0));} catch (Throwable t) {}
        try {camera.startPreview();} catch (Throwable t) {}
        try {
            broadcastState(1);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Lit half of the legacy blink. It applies flashParams while FlashState is on, schedules
     * restartStrobe and restarts the preview. When FlashState is off with a rate still set, it
     * returns and keeps the camera; with rate 0, it releases the camera and may stop the service.
     */
    private void strobeFlash() {
        flashOn = SharedPrefs.getBoolean2(this, "FlashState", false);
        if (camera != null && flashOn) {
            try {camera.setParameters(flashParams);} catch (Throwable t) {}
        } else {
            if (camera != null) {
                if (strobeIndex != 0)
                    return;
                try {camera.stopPreview();} catch (Throwable t) {}
                try {camera.release();} catch (Throwable t) {}
                camera = null;
            }
            stopIfIdle();
            return;
        }

        strobeIndex = SharedPrefs.getInt2(this, "StrobeNumberPostion", 0);
        if (strobeIndex > 0) {
            try {
                mHandler.removeCallbacksAndMessages(null);
            } catch (Throwable t) {
            }

            mHandler.postDelayed(() -> {
                restartStrobe();
            }, strobeDelays[strobeIndex]);

            try {camera.setPreviewTexture(new SurfaceTexture(0));} catch (Throwable t) {}
            try {camera.startPreview();} catch (Throwable t) {}
        }
    }

    /**
     * Android 8.0 and later need a channel to post the notification. The id must match the
     * builder's in onCreate, and low importance keeps the ongoing notification silent.
     */
    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "millenium_default";
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            CharSequence channelName = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.canShowBadge();
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * State 0 is a user toggle, which also releases the wake lock, clears FlashState and redraws
     * the widget. State 1 is a blink step that only switches the light. With a rate above 0,
     * strobeOn follows one delay later; otherwise the service may stop.
     */
    private void turnTorchOff(int state){
        CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            // Uses the first camera id the system lists. An empty list throws, like a failed
            // setTorchMode, and leads to the legacy path.
            String cameraId = cameraManager.getCameraIdList()[0];
            cameraManager.setTorchMode(cameraId, false);
        }
        catch (Throwable t) {
            // If the torch call fails, it falls back to the legacy camera path, which turns the
            // flash off only while FlashState is on, so it is set first.
            openCamera();
            SharedPrefs.putBoolean2(this, "FlashState", true);
            toggleFlash();
        }
        if (state==0) {
            releaseWakeLock();
            SharedPrefs.putBoolean2(this, "FlashState", false);
            updateWidget(this);
        }
        try {broadcastState(0);} catch (Throwable t) {}

        strobeIndex = SharedPrefs.getInt2(this, "StrobeNumberPostion", 0);
        if (strobeIndex > 0) {
            try {mHandler.removeCallbacksAndMessages(null);} catch (Throwable t) {}
            mHandler.postDelayed(() -> strobeOn(), strobeDelays[strobeIndex]);
        } else {
            stopIfIdle();
        }
    }

    /**
     * State 0 redraws the widget and takes the wake lock. With a rate set, strobeOff follows one
     * delay later, so index 5 gives 700 ms lit, then 700 ms dark.
     */
    private void turnTorchOn(int state) {
        CameraManager cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            String cameraId = cameraManager.getCameraIdList()[0];
            cameraManager.setTorchMode(cameraId, true);
        }
        catch (Throwable t) {
            // The legacy path lights the flash only while FlashState is off, so it is cleared
            // first.
            openCamera();
            SharedPrefs.putBoolean2(this, "FlashState", false);
            toggleFlash();
        }
        if (state==0) {
            updateWidget(this);
            acquireWakeLock();
        }
        try {broadcastState(1);} catch (Throwable t) {}

        strobeIndex = SharedPrefs.getInt2(this, "StrobeNumberPostion", 0);
        if (strobeIndex > 0) {
            try {mHandler.removeCallbacksAndMessages(null);} catch (Throwable t) {}
            mHandler.postDelayed(() -> strobeOff(), strobeDelays[strobeIndex]);
        }
    }

    /**
     * Fires one delay after runStrobe. It rereads both preferences so that a turn-off or rate 0
     * since the last step ends the chain; otherwise it relights on a worker thread and reports
     * state 1.
     */
    private void continueStrobe() {
        flashOn = SharedPrefs.getBoolean2(this, "FlashState", false);
        strobeIndex = SharedPrefs.getInt2(this, "StrobeNumberPostion", 0);
        if (strobeIndex > 0 && flashOn && camera != null) {
            thread = new Thread() {
                @Override
                public void run() {
                    strobeFlash();
                    try {
                        broadcastState(1);
                    } catch (Throwable ignored) {
                    }
                }
            };
            thread.start();
        } else {
            stopIfIdle();
        }
    }

    /**
     * Fires one delay after strobeFlash and rereads the rate on a worker thread. A rate of 0 set
     * in between ends the chain without another dark step.
     */
    private void restartStrobe() {
        thread = new Thread() {
            @Override
            public void run() {
                strobeIndex = SharedPrefs.getInt2(FlashLightService.this, "StrobeNumberPostion", 0);
                if (strobeIndex > 0) {
                    runStrobe();
                    try {
                        broadcastState(0);
                    } catch (Throwable ignored) {
                    }
                }
            }
        };
        thread.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        blinkIntent = new Intent();
        blinkIntent.setAction("com.evribex.waveflashlightfree.blinkingstate");

        // Delay in milliseconds for each blink half, indexed by StrobeNumberPostion, which must
        // lie in 0..9. Index 0 means steady light, and the blink paths check for an index above 0
        // before scheduling. Higher indexes blink faster: 1 gives 1500 ms and 9 gives 50 ms.
        strobeDelays = new int[10];
        strobeDelays[9] = 50;
        strobeDelays[8] = 150;
        strobeDelays[7] = 300;
        strobeDelays[6] = 500;
        strobeDelays[5] = 700;
        strobeDelays[4] = 900;
        strobeDelays[3] = 1100;
        strobeDelays[2] = 1300;
        strobeDelays[1] = 1500;
        strobeDelays[0] = 100;

        final Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("FlashlightOpen", 0);
        // Tapping the notification body opens MainActivity with FlashlightOpen 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        String channelId = "millenium_default";
        NotificationCompat.Builder notificationBuilder;
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        String notifText = getString(R.string.Flashlight);
        notificationBuilder.setSmallIcon(R.drawable.ic_flash);
        notificationBuilder.setContentIntent(pendingIntent);
        try {
            RemoteViews expanded = new RemoteViews(getPackageName(), R.layout.flash_notif);
            expanded.setTextViewText(R.id.status_text, notifText);

            // Cancel button: CancelFlash 1 forces the off branch, and isFlashNotif 0 lets the
            // service stop afterwards.
            Intent cancelFlash = new Intent(this, FlashLightService.class);
            cancelFlash.putExtra("Choice", "Start");
            cancelFlash.putExtra("CancelFlash", 1);
            cancelFlash.putExtra("isFlashNotif", 0);

            // Start button: isFlashNotif 1 keeps stopIfIdle from ending the service after this
            // toggle.
            Intent startFlash = new Intent(this, FlashLightService.class);
            startFlash.putExtra("Choice", "Start");
            startFlash.putExtra("isFlashNotif", 1);

            // Distinct request codes keep the two PendingIntents apart. Intents that differ only
            // in extras would otherwise match, and FLAG_UPDATE_CURRENT would overwrite one
            // button's extras with the other's.
            PendingIntent startPendingIntent = PendingIntent.getService(this, 11634, startFlash, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent cancelPendingIntent = PendingIntent.getService(this, 13434, cancelFlash, PendingIntent.FLAG_UPDATE_CURRENT);
            expanded.setOnClickPendingIntent(R.id.StartFlash, startPendingIntent);
            expanded.setOnClickPendingIntent(R.id.CancelFlash, cancelPendingIntent);

            notificationBuilder.setCustomContentView(expanded);
        } catch (Exception ex) {
            notificationBuilder.setContentText(notifText);
        }
        // The channel must exist before startForeground posts the notification on Android 8.0 and
        // later.
        createNotificationChannel(this);

        try {
            // The widget and the screen-off receiver start this service as a foreground service,
            // so startForeground must follow promptly or the system raises an error.
            startForeground(4522, notificationBuilder.build());
        } catch (Exception e){
            try {Toast.makeText(this, "Please try to reinstall the App. Error: "+e.toString(), Toast.LENGTH_LONG).show();} catch (Exception ex) {}
        }

        registerScreenOffReceiver();
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate and frees any held camera, so a later instance, such as the one the
        // screen-off receiver starts, can open it.
        releaseWakeLock();
        try {unregisterReceiver(screenOffReceiver);} catch (Throwable t) {}
        try {mHandler.removeCallbacksAndMessages(null);} catch (Throwable t) {}
        if (camera != null) {
            try {camera.stopPreview();} catch (Throwable t) {}
            try {camera.release();} catch (Throwable t) {}
            camera = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and nothing is toggled then.
        if (intent == null) return START_STICKY;
        String state=null;
        try {state = intent.getStringExtra("Choice");} catch (Throwable ignored) {}
        try {isFlashNotif = intent.getIntExtra("isFlashNotif", 0);} catch (Throwable ignored) {}
        try {cancelFlash = intent.getIntExtra("CancelFlash", 0);} catch (Throwable ignored) {}
        // Only intents carrying Choice toggle the flash; its value is not checked.
        if (state == null) return START_STICKY;
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
                {SharedPrefs.putBoolean2(this, "FlashState", false); stopIfIdle(); return START_STICKY;}
            boolean useTorch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            try {
                if (camera == null)
                    camera = Camera.open();
                flashParams = camera.getParameters();
                if (!useTorch) {
                    offParams = camera.getParameters();
                    offParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                supportedFlashModes = flashParams.getSupportedFlashModes();
            } catch (Throwable t) {
                // When the legacy camera cannot be opened, a non-null list is set so the null
                // check below still lets the torch path run.
                supportedFlashModes = Arrays.asList("1", "2", "3");
            }
            // A null list comes from a camera that reports no flash modes, and the service then
            // gives up.
            if (supportedFlashModes == null){
                SharedPrefs.putBoolean2(this, "FlashState", false);
                stopIfIdle();
                return START_STICKY;
            }
            flashOn = SharedPrefs.getBoolean2(this, "FlashState", false);
            if (useTorch) {
                // The legacy camera is released first, since the torch API fails while another
                // client holds the camera.
                try {camera.release();} catch (Throwable t) {}
                camera = null;
                try {
                    toggleTorch();
                    return START_STICKY;
                } catch (Throwable t) {
                    // If the torch path throws, the camera is reopened and the legacy toggle below
                    // runs instead.
                    openCamera();
                }
            }
            toggleFlash();
        } catch (Throwable t) {
            SharedPrefs.putBoolean2(this, "FlashState", false);
            stopIfIdle();
        }
        return START_STICKY;
    }

}

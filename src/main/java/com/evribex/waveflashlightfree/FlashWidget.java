/*
 * Draws the home-screen flashlight button, whose icon follows the FlashState preference. A tap
 * either sends a start command that toggles FlashLightService or, on devices recorded as having no
 * flash, opens LightScreen. onEnabled records the no-flash case when the first widget is placed.
 * onUpdate builds one view for all instances and runs again whenever the service broadcasts a
 * widget update.
 */
package com.evribex.waveflashlightfree;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

public class FlashWidget extends AppWidgetProvider {

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasCameraPermission(Context context) {
        // Runtime camera permission exists only from Android 6.0; earlier versions grant it at
        // install, so they count as permitted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasNoFlash(Context context) {
        return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // The flag is only ever set to true here, so a recorded no-flash result stays.
        if (!SharedPrefs.getBoolean2(context, "NoFlashlight", false))
            if (hasNoFlash(context))
                SharedPrefs.putBoolean2(context, "NoFlashlight", true);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.flash_widget);

        boolean noFlashlight = SharedPrefs.getBoolean2(context, "NoFlashlight", false);
        // Only warns; the tap is still wired to the service.
        if (!hasCameraPermission(context))
            Toast.makeText(context, context.getString(R.string.CameraPermission), Toast.LENGTH_LONG).show();
        PendingIntent pendingIntent;
        if (noFlashlight) {
            Intent intent = new Intent(context, LightScreen.class);
            try {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            } catch (Exception e) {}
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        } else {
            Intent intent = new Intent(context, FlashLightService.class);
            intent.putExtra("Choice", "Start");
            // From Android 8.0 a background start has to go through a foreground-service
            // PendingIntent, and the service answers with startForeground in onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  // Android 8
                pendingIntent = PendingIntent.getForegroundService(context, 0,
                        intent, 0);  // Oreo
            } else {
                pendingIntent = PendingIntent.getService(context,
                        0, intent, 0);
            }
        }
        views.setImageViewResource(R.id.torch_on_off_btn, SharedPrefs.getBoolean2(context, "FlashState", false) ? R.drawable.btn_torch_on : R.drawable.btn_torch_off);
        views.setOnClickPendingIntent(R.id.torch_on_off_btn, pendingIntent);
        ComponentName watchWidget = new ComponentName(context, FlashWidget.class);
        // Updating by ComponentName applies the same view to every placed instance, so
        // appWidgetIds is not consulted.
        appWidgetManager.updateAppWidget(watchWidget, views);
    }


}

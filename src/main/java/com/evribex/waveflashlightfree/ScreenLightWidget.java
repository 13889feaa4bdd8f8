/*
 * Rebuilds the home-screen widget on each update broadcast. One button opens MainActivity, another
 * sends this provider an update broadcast, and a third is shown only while SoundMute is on. Each
 * update also flips the stored ScreenLighted flag and picks one of two background frames from it,
 * so tapping the second button alternates the frame.
 */
package com.evribex.waveflashlightfree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

public class ScreenLightWidget extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Non-update broadcasts go straight to the base class; ENABLED, sent when the first widget
        // is placed, first resets ScreenLighted to true.
        if (!AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
                SharedPrefs.putBoolean2(context, "ScreenLighted", true);
            }
            super.onReceive(context, intent);
            return;
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.light_widget);
        remoteViews.setOnClickPendingIntent(R.id.DigiWidButton1, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0));
        // Tapping this button reruns this method, which toggles the frame.
        Intent intent2 = new Intent(context, ScreenLightWidget.class);
        intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        remoteViews.setOnClickPendingIntent(R.id.DigiWidButton2, PendingIntent.getBroadcast(context, 0, intent2, 0));
        // Button 3 appears and opens LightScreen only while SoundMute is on; otherwise it is
        // removed from the layout.
        if (SharedPrefs.getBoolean2(context, "SoundMute", false)) {
            remoteViews.setInt(R.id.DigiWidButton3, "setVisibility", View.VISIBLE);
            Intent intent3 = new Intent(context, LightScreen.class);
            try {
                // Starts LightScreen in a new task and keeps it out of the recent list.
                intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            } catch (Exception e) {
            }
            remoteViews.setOnClickPendingIntent(R.id.DigiWidButton3, PendingIntent.getActivity(context, 0, intent3, 0));
        } else {
            remoteViews.setInt(R.id.DigiWidButton3, "setVisibility", View.GONE);
        }
        int frame = R.drawable.light_widget_frame;
        // True shows the first frame and stores false; false shows the second frame and stores
        // true.
        boolean lighted = SharedPrefs.getBoolean2(context, "ScreenLighted", true);
        if (lighted) {
            SharedPrefs.putBoolean2(context, "ScreenLighted", false);
        } else {
            SharedPrefs.putBoolean2(context, "ScreenLighted", true);
            frame = R.drawable.light_widget_frame2;
        }
        remoteViews.setInt(R.id.LightScreenWidget, "setBackgroundResource", frame);
        // Pushes the views to every placed instance of this provider.
        ComponentName componentName = new ComponentName(context, ScreenLightWidget.class);
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
        super.onReceive(context, intent);
    }
}

/*
 * Wraps one named private preference file in static typed getters and setters, each opening the
 * file from whatever context it is given.
 */
package com.evribex.waveflashlightfree;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference store. Widgets, the service and the activities read and write it from
 * their own contexts, so it is opened by name from whatever context is given.
 */
public class SharedPrefs {

    private static SharedPreferences prefs(Context context) {
        // Android caches preferences per file name within the process, so every context passed
        // here shares one in-memory copy.
        return context.getSharedPreferences("WaveFlashlightPrefs", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean2(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean2(Context context, String key, boolean value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // the write sees the new value.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt2(Context context, String key, int defValue) {
        // A key must keep one type: reading a key stored as a boolean with getInt throws
        // ClassCastException.
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt2(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}

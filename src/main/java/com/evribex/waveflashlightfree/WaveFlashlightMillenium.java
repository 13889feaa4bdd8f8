/*
 * Application class, built on the multidex one, that installs a crash logger at process start. The
 * logger writes each uncaught exception to the console and to Crashlytics before the previous
 * default handler runs.
 */
package com.evribex.waveflashlightfree;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;

public class WaveFlashlightMillenium extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces the default handler for all threads, then hands each exception on to the one it
        // replaces, which ends the process.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public final void uncaughtException(Thread thread, Throwable th) {
                logUncaughtException(thread, th);
                if (previous != null) {
                    previous.uncaughtException(thread, th);
                }
            }
        });
    }

    /**
     * Catches every Throwable so that a failure while logging still lets the previous handler run.
     * The message joins a fixed prefix, the cause, the exception text and its stack frames with "
     * || ".
     */
    private void logUncaughtException(Thread thread, Throwable th) {
        try {
            th.printStackTrace();
            FirebaseCrashlytics.getInstance().log("NorthwindSoft " + th.getCause() + " || " + th.toString() + " || " + Arrays.toString(th.getStackTrace()));
        } catch (Throwable unused) {
        }
    }
}

// Stand-in for Firebase Crashlytics, which no registry here serves: log() writes the message to
// the Android log instead of sending it to a crash-report server.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /**
     * Unlike the real one, needs no initialized FirebaseApp.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.e("FirebaseCrashlytics", message);
    }
}

// Stand-in for Firebase Crashlytics (a crash-report service that cannot be had here): one
// recorder per process that logs what it is handed.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics s_Instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return s_Instance;
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "setCustomKey " + key + "=" + value);
    }

    public void log(String message) {
        Log.i(TAG, "log " + message);
    }

    public void recordException(Throwable throwable) {
        Log.i(TAG, "recordException " + throwable.getMessage(), throwable);
    }
}

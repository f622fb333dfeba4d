// Stand-in for Firebase Analytics (a service that cannot be had here): one recorder per process
// that logs the user properties and events it is handed.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics s_Instance;

    public static final class Event {
        public static final String TUTORIAL_COMPLETE = "tutorial_complete";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (s_Instance == null)
            s_Instance = new FirebaseAnalytics();
        return s_Instance;
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "logEvent " + name + " " + params);
    }
}

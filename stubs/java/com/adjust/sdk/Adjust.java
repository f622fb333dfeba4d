// Stand-in for the Adjust SDK (ad attribution, a service that cannot be had here): it logs what it
// is handed.
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class Adjust {
    private static final String TAG = "Adjust";

    public static void onCreate(AdjustConfig config) {
        Log.i(TAG, "onCreate " + config);
    }

    public static void addSessionCallbackParameter(String key, String value) {
        Log.i(TAG, "addSessionCallbackParameter " + key + "=" + value);
    }

    public static void appWillOpenUrl(Uri url, Context context) {
        Log.i(TAG, "appWillOpenUrl " + url);
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent " + event);
    }
}

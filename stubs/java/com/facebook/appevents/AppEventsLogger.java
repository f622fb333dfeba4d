// Stand-in for the Facebook SDK (sign-in and sharing services that cannot be had here): nobody is
// signed in by itself; its activities are started for a result, and the results that come back
// are routed to the registered callbacks. It logs what it is handed.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i("AppEventsLogger", "logEvent " + eventName + " " + parameters);
    }
}

// Stand-in for the Facebook SDK (sign-in and sharing services that cannot be had here): nobody is
// signed in by itself; its activities are started for a result, and the results that come back
// are routed to the registered callbacks. It logs what it is handed.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
        Log.i("FacebookSdk", "sdkInitialize " + context.getPackageName());
    }
}

// Stand-in for the Pushwoosh SDK (a push service that cannot be had here): no push arrives; it
// keeps a hardware id per install in the app's preferences and logs what it is handed.
package com.pushwoosh;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pushwoosh.tags.TagsBundle;

import java.util.UUID;

public class Pushwoosh {
    private static final String TAG = "Pushwoosh";
    private static final Pushwoosh s_Instance = new Pushwoosh();

    public static Pushwoosh getInstance() {
        return s_Instance;
    }

    public void setSenderId(String senderId) {
        Log.i(TAG, "setSenderId " + senderId);
    }

    public void setAppId(String appId) {
        Log.i(TAG, "setAppId " + appId);
    }

    public void registerForPushNotifications() {
        Log.i(TAG, "registerForPushNotifications");
    }

    /** The SDK starts with the application, so it reads the application's preferences. */
    public String getHwid() {
        final SharedPreferences prefs = ActivityThread.currentApplication().getSharedPreferences("com.pushwoosh.prefs", Context.MODE_PRIVATE);
        String hwid = prefs.getString("hwid", null);
        if (hwid == null) {
            hwid = UUID.randomUUID().toString();
            prefs.edit().putString("hwid", hwid).commit();
        }
        return hwid;
    }

    public void setTags(TagsBundle tags) {
        Log.i(TAG, "setTags " + tags);
    }
}

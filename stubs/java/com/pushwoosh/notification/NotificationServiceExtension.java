// Stand-in for the Pushwoosh SDK (a push service that cannot be had here): no push arrives; it
// keeps a hardware id per install in the app's preferences and logs what it is handed.
package com.pushwoosh.notification;

import android.util.Log;

/** The SDK creates its extension when a push arrives and hands it the message. */
public class NotificationServiceExtension {
    /** Returns whether the message was handled, so that the SDK shows no notification for it. */
    public boolean onMessageReceived(PushMessage message) {
        Log.i("NotificationServiceExtension", "onMessageReceived " + message);
        return false;
    }

    protected void startActivityForPushMessage(PushMessage message) {
        Log.i("NotificationServiceExtension", "startActivityForPushMessage " + message);
    }
}

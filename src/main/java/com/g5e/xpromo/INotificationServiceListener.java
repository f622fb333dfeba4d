/*
 * Callbacks that G5NotificationServiceExtension invokes for each received push message and each
 * opened notification.
 */
package com.g5e.xpromo;

import com.pushwoosh.notification.PushMessage;

public interface INotificationServiceListener {
    public void onMessageReceived(final PushMessage message);

    public void onStartActivityForPushMessage(PushMessage message);
}

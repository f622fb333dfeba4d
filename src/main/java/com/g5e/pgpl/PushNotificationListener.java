package com.g5e.pgpl;

import com.g5e.xpromo.INotificationServiceListener;
import com.pushwoosh.notification.PushMessage;

/**
 * Hands each push that the push relay delivers to Util, which passes its custom data to the engine.
 */
public class PushNotificationListener implements INotificationServiceListener {
	@Override
	public void onMessageReceived(final PushMessage message) {
		Util.GetInstance().OnPushReceived(message.toJson());
	}

	@Override
	public void onStartActivityForPushMessage(PushMessage message) {
		Util.GetInstance().OnPushReceived(message.toJson());
	}
}

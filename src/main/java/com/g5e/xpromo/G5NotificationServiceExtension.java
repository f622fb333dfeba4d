/*
 * Pushwoosh notification extension that forwards push messages to listener classes named in the
 * application's meta-data. All of its state is static, so every extension instance shares it, as
 * do the lifecycle calls made from PushwooshBloatware. Until LoadListeners has run, received
 * messages and opened notifications are queued. LoadListeners creates the listeners and then
 * flushes both queues, and onShutdown clears the listeners so that later messages queue again.
 * onResume and onSuspend flip a flag that decides whether onMessageReceived forwards a message.
 */
package com.g5e.xpromo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;

import java.util.ArrayList;

public class G5NotificationServiceExtension extends NotificationServiceExtension {

    private static ArrayList<INotificationServiceListener> Listeners = new ArrayList<INotificationServiceListener>();
    private static ArrayList<PushMessage> OnStartActivityPendingMessage = new ArrayList<PushMessage>();
    private static ArrayList<PushMessage> OnMessageReceivedPendingMessage = new ArrayList<PushMessage>();
    private static boolean IsListenersLoaded = false;
    /**
     * Starts as true, so messages received before the first onResume are forwarded or queued.
     */
    private static boolean IsSuspended = true;

    /**
     * Each listener is called inside its own catch, so a listener that throws is logged and the
     * next one still runs.
     */
    protected static void SendMessageReceived(final PushMessage _Message) {
        for (INotificationServiceListener listener : Listeners)
            try {
                listener.onMessageReceived(_Message);
            } catch (Throwable _ex) {
                Log.e("G5NotificationServiceExtension", "Error: some listener can't handle 'onMessageReceived'.");
                _ex.printStackTrace();
            }
    }

    protected static void SendStartActivityForPush(PushMessage _Message) {
        for (INotificationServiceListener listener : Listeners)
            try {
                listener.onStartActivityForPushMessage(_Message);
            } catch (Throwable _ex) {
                Log.e("G5NotificationServiceExtension",
                        "Error: some listener can't handle 'onStartActivityForPushMessage'.");
                _ex.printStackTrace();
            }
    }

    public static void onResume() {
        IsSuspended = false;
    }

    public static void onSuspend() {
        IsSuspended = true;
    }

    /**
     * Listeners loaded after this call start from an empty list; the pending queues are left as
     * they are.
     */
    public static void onShutdown() {
        Listeners.clear();
        IsListenersLoaded = false;
    }

    public static void LoadListeners(final Context _context) {
        try {
            PackageManager pm = _context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);

            if (ai != null && ai.metaData != null && ai.metaData.keySet() != null) {
                Bundle bundle = ai.metaData;
                for (String key : bundle.keySet()) {
                    // Only keys with this prefix count. The value must name a class with a public
                    // no-argument constructor that implements INotificationServiceListener.
                    if (!key.startsWith("com.g5e.xpromo.notification_service_listener."))
                        continue;
                    String forwardTo = bundle.getString(key);
                    try {
                        INotificationServiceListener listener = (INotificationServiceListener) Class.forName(forwardTo)
                                .newInstance();
                        Listeners.add(listener);
                        Log.i("G5NotificationServiceExtension", "Listener loaded: " + forwardTo + ".");
                    } catch (ClassNotFoundException _ex) {
                        Log.e("G5NotificationServiceExtension", "Unable to load class: " + forwardTo + ".");
                    }
                }
            }
        } catch (Throwable _ex) {
            Log.e("G5NotificationServiceExtension", "Error while loading NotificationService Listeners");
            _ex.printStackTrace();
        }

        // This flag is set even when loading failed, so later messages go straight to whatever
        // listeners were added instead of queuing. Listeners is not cleared first, so a second
        // call with no onShutdown in between adds another instance of each class.
        IsListenersLoaded = true;

        for (PushMessage message : OnMessageReceivedPendingMessage)
            SendMessageReceived(message);
        OnMessageReceivedPendingMessage.clear();

        for (PushMessage message : OnStartActivityPendingMessage)
            SendStartActivityForPush(message);
        OnStartActivityPendingMessage.clear();
    }

    @Override
    public boolean onMessageReceived(final PushMessage message) {
        // While the app is resumed, the message is reported as handled at once: no listener is
        // called and the superclass is skipped.
        if (!IsSuspended)
            return true;

        if (IsListenersLoaded)
            SendMessageReceived(message);
        else
            OnMessageReceivedPendingMessage.add(message);

        return super.onMessageReceived(message);
    }

    @Override
    protected void startActivityForPushMessage(PushMessage message) {
        // The superclass opens the activity before the listeners hear about it or the message is
        // queued.
        super.startActivityForPushMessage(message);
        if (IsListenersLoaded)
            SendStartActivityForPush(message);
        else
            OnStartActivityPendingMessage.add(message);
    }
}

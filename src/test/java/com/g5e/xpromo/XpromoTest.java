package com.g5e.xpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.g5e.Engine;
import com.g5e.KDNativeContext;
import com.g5e.homicidesquadlapg.android.MainActivity;
import com.pushwoosh.notification.PushMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class XpromoTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private KDNativeContext context;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, and its data URI is the
        // launch link the wrappers see first.
        controller = Robolectric.buildActivity(MainActivity.class, Engine.launcherIntent().setData(Uri.parse("hs://launch"))).setup();
        activity = controller.get();
        context = Engine.context(activity);
    }

    private static String last(String tag) {
        final List<String> log = Engine.log(tag);
        // Gives null when nothing has been logged under the tag, so the checks made before
        // initialization can assert null.
        return log.isEmpty() ? null : log.get(log.size() - 1);
    }

    @Test
    public void adjustReportsSessionsDeepLinksPurchasesAndEvents() {
        // Built with sandbox true, udid-1 as a session parameter, buy-token for purchases and one
        // report name mapped to an event token.
        final AdjustBloatware adjust = new AdjustBloatware("app-token", true, "udid-1", "buy-token", Collections.singletonMap("tutorial", "evt-1"), context);
        // Before onInitialize, a purchase and a report log nothing.
        adjust.onPurchase(null, "gold", 199, "o-1");
        adjust.onReport("tutorial", null, null);
        assertNull(last("Adjust"));

        adjust.onInitialize(activity);
        // Initialization logs creation in sandbox with VERBOSE logging, adds the udid as a session
        // parameter and passes on the launch URI.
        assertEquals(Arrays.asList("onCreate app-token sandbox VERBOSE", "addSessionCallbackParameter udid=udid-1", "appWillOpenUrl hs://launch"), Engine.log("Adjust"));
        // A later VIEW intent reaches the wrapper through the context's new-intent listeners.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hs://later")));
        assertEquals("appWillOpenUrl hs://later", last("Adjust"));
        adjust.onPurchase(null, "gold", 199, "o-1");
        // The amount 199 is sent as 199 / 100 = 1.99 USD revenue, together with the order id.
        assertEquals("trackEvent buy-token revenue 1.99 USD order o-1", last("Adjust"));
        // A purchase with null as its second argument and a report for an unmapped name add
        // nothing, so the last line is still the gold purchase.
        adjust.onPurchase(null, null, 199, "o-2");
        adjust.onReport("other", null, null);
        assertEquals("trackEvent buy-token revenue 1.99 USD order o-1", last("Adjust"));
        adjust.onReport("tutorial", null, null);
        // A mapped report sends its event token with no revenue and no order.
        assertEquals("trackEvent evt-1 revenue null null order null", last("Adjust"));
        // After onSuspend and then onResume, onResume is the last log line.
        adjust.onSuspend();
        adjust.onResume();
        assertEquals("onResume", last("Adjust"));
        adjust.onShutdown();
        // Shutdown removes the wrapper from the new-intent listeners.
        assertFalse(context.onNewIntentListeners.contains(adjust));

        // sandbox false logs the production environment with INFO level.
        new AdjustBloatware("app-token", false, "udid-1", "buy-token", Collections.<String, String>emptyMap(), context).onInitialize(activity);
        assertTrue(Engine.log("Adjust").contains("onCreate app-token production INFO"));
    }

    @Test
    public void deepLinksAndTheTutorialEventReachTheirServices() {
        final DeeplinkReporter links = new DeeplinkReporter(context);
        links.onInitialize(activity);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hs://later")));
        // The reporter passes both the launch link and the later one to handleOpenURL.
        assertTrue(Engine.calls().containsAll(Arrays.asList("handleOpenURL(hs://launch)", "handleOpenURL(hs://later)")));

        // Only the configured name, tutorial_done, is logged, as tutorial_complete with an empty
        // bundle; level_done logs nothing.
        final FirebaseBloatware firebase = new FirebaseBloatware("tutorial_done");
        firebase.onInitialize(activity);
        firebase.onReport("level_done", null, null);
        firebase.onReport("tutorial_done", null, null);
        assertEquals("logEvent tutorial_complete Bundle[{}]", last("FirebaseAnalytics"));
        assertEquals(1, Engine.log("FirebaseAnalytics").stream().filter(line -> line.startsWith("logEvent")).count());
    }

    @Test
    public void pushwooshRegistersAndKeepsItsHardwareId() throws Exception {
        // The sender id is read from the application's meta-data, so it is written there before
        // onInitialize.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData.putString("com.pushwoosh.senderid", "4711");
        final PushwooshBloatware push = new PushwooshBloatware("app-1");
        push.onInitialize(activity);
        assertTrue(Engine.log("Pushwoosh").containsAll(Arrays.asList("setSenderId 4711", "setAppId app-1", "registerForPushNotifications")));
        // A second initialization reports the same gotHardwareID call, so the id carries over
        // between initializations.
        final String id = Engine.calls().stream().filter(call -> call.startsWith("gotHardwareID(")).findFirst().get();
        push.onInitialize(activity);
        assertEquals(2, Engine.calls().stream().filter(id::equals).count());

        final Map<String, Object> tags = new HashMap<>();
        tags.put("level", 3);
        push.sendTags(tags);
        // Tags go out as a JSON object.
        assertEquals("setTags {\"level\":3}", last("Pushwoosh"));
        push.onResume();
        // After onResume, the extension returns true for a message.
        assertTrue(pushExtension().onMessageReceived(message("x", true)));
        push.onShutdown();
        push.onSuspend();
    }

    /**
     * Builds a push bundle with the payload under u and the onStart flag, the same two keys the
     * pgpl push test uses.
     */
    private static PushMessage message(String data, boolean foreground) {
        final Bundle push = new Bundle();
        push.putString("u", data);
        push.putBoolean("onStart", foreground);
        return new PushMessage(push);
    }

    /** The extension that the push SDK finds through the application's meta-data. */
    private G5NotificationServiceExtension pushExtension() throws Exception {
        final Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        // The class name comes from the com.pushwoosh.notification_service_extension meta-data and
        // is instantiated through its public no-argument constructor.
        return (G5NotificationServiceExtension) Class.forName(metaData.getString("com.pushwoosh.notification_service_extension")).getConstructor().newInstance();
    }

    @Test
    public void pushesAreQueuedUntilTheListenersLoadAndReachUtil() throws Exception {
        // The static onShutdown and onSuspend put the extension into its shut-down state before
        // the test begins.
        G5NotificationServiceExtension.onShutdown();
        G5NotificationServiceExtension.onSuspend();
        final G5NotificationServiceExtension extension = pushExtension();
        // Before LoadListeners, both an opened and a received push are held: onMessageReceived
        // returns false and the engine sees neither.
        extension.startActivityForPushMessage(message("opened", true));
        assertFalse(extension.onMessageReceived(message("received", true)));
        assertTrue(Engine.calls().stream().noneMatch(call -> call.startsWith("OnPushReceived")));

        // LoadListeners hands the held pushes over, the received one before the opened one.
        G5NotificationServiceExtension.LoadListeners(activity);
        final List<String> pushes = new ArrayList<>();
        for (String call : Engine.calls())
            if (call.startsWith("OnPushReceived"))
                pushes.add(call);
        assertEquals(Arrays.asList("OnPushReceived(received)", "OnPushReceived(opened)"), pushes);

        // Once the listeners are loaded, a push reaches the engine at once.
        extension.onMessageReceived(message("later", true));
        assertTrue(Engine.calls().contains("OnPushReceived(later)"));
        // After onResume, a foreground push is taken by the extension (true) and not passed on as
        // OnPushReceived.
        G5NotificationServiceExtension.onResume();
        assertTrue(extension.onMessageReceived(message("foreground", true)));
        assertFalse(Engine.calls().contains("OnPushReceived(foreground)"));
        // After suspend and shutdown, pushes no longer reach the engine.
        G5NotificationServiceExtension.onSuspend();
        G5NotificationServiceExtension.onShutdown();
        extension.onMessageReceived(message("after", true));
        assertFalse(Engine.calls().contains("OnPushReceived(after)"));
    }

    /** Receivers that CompositeBroadcastReceiver loads by name. */
    public static class Failing extends BroadcastReceiver {
        /**
         * Throws on every broadcast; the fan-out still has to reach the receivers after it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            throw new IllegalStateException("fails");
        }
    }

    public static class Recording extends BroadcastReceiver {
        /**
         * Static so the test can read it from instances created by class name; it is cleared
         * before each send.
         */
        static final List<String> heard = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            // Records the action and whether a pending result is attached; the test expects true.
            heard.add(intent.getAction() + " " + (getPendingResult() != null));
        }
    }

    @Test
    public void compositeReceiverFansOutToItsForwards() throws Exception {
        final ComponentName name = new ComponentName(activity, CompositeBroadcastReceiver.class);
        final ActivityInfo info = activity.getPackageManager().getReceiverInfo(name, PackageManager.GET_META_DATA);
        // Four meta-data entries: three under forward. keys (a missing class, the failing receiver
        // and the recording one) and one under another key.
        info.metaData = new Bundle();
        info.metaData.putString("forward.a", "com.g5e.Missing");
        info.metaData.putString("forward.b", Failing.class.getName());
        info.metaData.putString("forward.c", Recording.class.getName());
        info.metaData.putString("other", Recording.class.getName());
        shadowOf(activity.getPackageManager()).addOrUpdateReceiver(info);
        Recording.heard.clear();

        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName()));
        Engine.idle();
        // Exactly one line: the forward.c receiver heard the broadcast with a pending result, the
        // throw from forward.b did not stop it, and the entry under the other key was not loaded.
        assertEquals(Arrays.asList("com.android.vending.INSTALL_REFERRER true"), Recording.heard);
        // A forward whose class cannot be loaded is logged by name.
        assertTrue(Engine.log("CompositeBroadcastReceiver").contains("Unable to load class: com.g5e.Missing."));
    }

    @Test
    public void helperServiceServesItsBinderAndReportsUninstalls() throws Exception {
        // create() runs the native init and nativeCreate.
        final ServiceController<IsolatedHelperService> controller = Robolectric.buildService(IsolatedHelperService.class).create();
        final IsolatedHelperService service = controller.get();
        assertTrue(Engine.calls().containsAll(Arrays.asList("kdInitNative()", "nativeCreate()")));
        // Binding with the interface name returns the service's binder.
        final IBinder binder = service.onBind(new Intent(IHelperService.class.getName()));
        assertNotNull(binder);

        // Another app holds only the remote binder, so its calls go through the Proxy and the Stub.
        final boolean[] reachable = {true};
        final Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // While reachable is true, every transaction goes to the real binder; false makes
                // onTransact answer false, as for a call the remote side does not take.
                return reachable[0] && binder.transact(code, data, reply, flags);
            }
        };
        final IHelperService helper = IHelperService.Stub.asInterface(remote);
        assertNull(helper.getPlaygroundJson());
        assertTrue(helper.sendReport("client", "post"));
        assertTrue(Engine.calls().contains("sendReport(client, post)"));
        // A call that the remote side does not take falls back to the default implementation.
        assertTrue(IHelperService.Stub.setDefaultImpl(new IHelperService.Default() {
            @Override
            public String getPlaygroundJson() {
                return "{\"id\":\"local\"}";
            }
        }));
        reachable[0] = false;
        // With the remote refusing, the proxy answers from the default.
        assertEquals("{\"id\":\"local\"}", helper.getPlaygroundJson());
        try {
            // A second default is rejected with IllegalStateException, which the empty catch
            // accepts; reaching the throw fails the test.
            IHelperService.Stub.setDefaultImpl(new IHelperService.Default());
            throw new AssertionError("set twice");
        }
        catch (IllegalStateException expected) {
        }

        // A fully removed package becomes one sendReport to com.g5e.uninstalltracker. Its body is
        // a bracketed GMT timestamp and an uninstall_android line with the removed package, this
        // app's package and an empty string, ending in a newline.
        service.onHandleWork(new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.other.game")));
        final String report = Engine.calls().get(Engine.calls().size() - 1);
        assertTrue(report, report.matches("sendReport\\(com\\.g5e\\.uninstalltracker, \\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d GMT\\] uninstall_android\\('com\\.other\\.game', 'com\\.g5e\\.homicidesquadlapg\\.android', ''\\)\n\\)"));

        // The receiver leaves a pending job under IsolatedHelperService.JOB_ID.
        new PackageRemovedReceiver().onReceive(activity, new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.other.game")));
        assertNotNull(shadowOf((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(IsolatedHelperService.JOB_ID));

        // Destroying the service gives exit status 0 as captured by Engine.exitStatus, and records
        // nativeDestroy and kdShutdownNative.
        assertEquals(Integer.valueOf(0), Engine.exitStatus(controller::destroy));
        assertTrue(Engine.calls().containsAll(Arrays.asList("nativeDestroy()", "kdShutdownNative()")));
    }
}

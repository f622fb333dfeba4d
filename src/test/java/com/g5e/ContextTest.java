/*
 * Robolectric tests that start the main activity through Engine, reach its native context by
 * reflection and check the Java side that native code calls. They cover the main and global
 * dispatch queues, pooled work items, and the display link, memory pressure and network status
 * sources. They also cover permission requests on the main and worker threads, language lists and
 * overrides, asset descriptors, wake locks, display attributes, URL opening, message boxes and the
 * KDUtils helpers. Engine logs every call meant for native code under one tag, so setup clears
 * that log and each test compares the calls it sees, in order.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContextTest {
    /**
     * The started activity and its native context, replaced per test and again by requestOnWorker.
     */
    private Activity activity;
    private KDNativeContext context;

    @Before
    public void start() {
        // Display metrics are cached in KDUtils across tests, so the cache is dropped before the
        // activity starts.
        KDUtils.invalidateDisplayMetrics(null);
        activity = Engine.start();
        context = Engine.context(activity);
        // Clearing the log after start leaves only the calls each test makes itself.
        Engine.clear();
    }

    @Test
    public void mainQueueRunsPostedWorkWhenPumped() {
        // Main-queue work runs only when dispatchMainPump is called, and then in posting order.
        KDNativeContext.dispatchMainAsync(1, 10);
        KDNativeContext.dispatchMainAsync(2, 20);
        KDNativeContext.dispatchMainAsync(3, 30);
        assertEquals(Arrays.asList(), Engine.calls());
        KDNativeContext.dispatchMainPump();
        assertEquals(Arrays.asList("invoke(1, 10)", "invoke(2, 20)", "invoke(3, 30)"), Engine.calls());
        // Idling the looper must not replay the drained items, so the count stays at 3.
        Engine.idle();
        assertEquals(3, Engine.calls().size());
    }

    @Test
    public void globalWorkRunsOnTheExecutorOfItsPriority() throws Exception {
        // The first argument selects the priority executor; the work runs on another thread, so
        // awaitCall pumps and polls until the call shows up.
        KDNativeContext.dispatchGlobalAsync(4, 5, 50);
        Engine.awaitCall("invoke(5, 50)");
        final long start = System.nanoTime();
        // A 100 ms delay given in nanoseconds; the time measured from before scheduling must be at
        // least that long.
        KDNativeContext.dispatchGlobalAfter(0, TimeUnit.MILLISECONDS.toNanos(100), 6, 60);
        Engine.awaitCall("invoke(6, 60)");
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));
    }

    @Test
    public void workItemsReturnToAPoolOfAtMost64() throws Exception {
        // Running the item makes the invoke call and returns it to the pool, so the next
        // argument-less obtain hands back the same object with context and function cleared to 0.
        final KDDispatchQueue.NativeWorkItem item = KDDispatchQueue.NativeWorkItem.obtain(7, 70);
        item.run();
        assertTrue(Engine.calls().contains("invoke(7, 70)"));
        assertSame(item, KDDispatchQueue.NativeWorkItem.obtain());
        assertEquals(0, item.context);
        assertEquals(0, item.function);

        // Recycling 70 fresh items overflows the pool, which stops growing at 64; mPoolSize is
        // private, so it is read by reflection.
        for (int i = 0; i < 70; ++i)
            new KDDispatchQueue.NativeWorkItem().recycle();
        final Field size = KDDispatchQueue.NativeWorkItem.class.getDeclaredField("mPoolSize");
        size.setAccessible(true);
        assertEquals(64, size.getInt(null));
    }

    /**
     * Prefix of the log entries the display link pushes, used to filter them out of the other
     * calls.
     */
    private static final String LINK = "PushData(KDDispatchSourceDisplayLink, ";

    @Test
    public void displayLinkCountsFramesUntilCancelled() {
        // Robolectric's frame loop would spin without end on a callback that re-arms itself each
        // frame, so the test stops it and delivers the vsyncs as the system would.
        ShadowChoreographer.setPaused(true);
        // The idle lets the source register with the paused choreographer before the frames are
        // fed by hand.
        final KDDispatchSourceDisplayLink link = (KDDispatchSourceDisplayLink) context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK);
        Engine.idle();
        // Three frame times about 16.7 ms apart push the running counts 1, 2 and 3.
        for (int frame = 1; frame <= 3; ++frame)
            link.doFrame(frame * 16_666_667L);
        assertEquals(Arrays.asList(LINK + "1)", LINK + "2)", LINK + "3)"), Engine.calls().stream().filter(call -> call.startsWith(LINK)).collect(Collectors.toList()));
        link.Cancel();
        Engine.idle();
        assertNull(context.dispatchSourceCreate(3));
    }

    @Test
    public void memoryPressurePushesWarnOrCritical() {
        final KDDispatchSourceMemoryPressure source = (KDDispatchSourceMemoryPressure) context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE);
        final String push = "PushData(KDDispatchSourceMemoryPressure, ";
        // RUNNING_MODERATE pushes nothing. LOW pushes 0 then 2, while CRITICAL and onLowMemory
        // each push 0 then 4, which gives six entries.
        source.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertEquals(Arrays.asList(), Engine.calls());
        source.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        source.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        source.onLowMemory();
        assertEquals(Arrays.asList(push + "0)", push + "2)", push + "0)", push + "4)", push + "0)", push + "4)"), Engine.calls());
        source.Cancel();
    }

    @Test
    public void networkStatusNeedsThePermissionAndPushesTheConnection() {
        // Without ACCESS_NETWORK_STATE the source is not created and null comes back.
        assertNull(context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        final KDNativeDispatchSource source = context.dispatchSourceCreate(KDNativeContext.KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS);
        final ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        final String push = "PushData(KDDispatchSourceNetworkStatus, ";

        // Wi-Fi, then mobile, then no active network push 4, 8 and 1 in that order, each after
        // idling delivers its connectivity broadcast.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Engine.idle();
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Engine.idle();
        shadowOf(manager).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Engine.idle();
        assertEquals(Arrays.asList(push + "4)", push + "8)", push + "1)"), Engine.calls());

        // Cancelling twice must not throw, and a later broadcast pushes nothing, so the count
        // stays at 3.
        source.Cancel();
        source.Cancel();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Engine.idle();
        assertEquals(3, Engine.calls().size());
    }

    @Test
    public void permissionRequestOnTheMainThreadAnswersAtOnce() throws Exception {
        // On the main thread requestPermission cannot block, so it returns false at once and
        // leaves one listener registered for the answer.
        assertFalse(context.checkPermission("android.permission.CAMERA"));
        assertFalse(context.requestPermission("android.permission.CAMERA"));
        Engine.idle();
        assertEquals(1, context.onPermissionsResultListeners.size());
        final int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        assertTrue(context.checkPermission("android.permission.CAMERA"));

        // A result with another request code is ignored and leaves the listener in place; only the
        // matching code removes it.
        activity.onRequestPermissionsResult(code + 1000, new String[] {"android.permission.CAMERA"}, new int[] {0});
        Engine.idle();
        assertEquals(1, context.onPermissionsResultListeners.size());
        activity.onRequestPermissionsResult(code, new String[] {"android.permission.CAMERA"}, new int[] {0});
        Engine.idle();
        assertEquals(0, context.onPermissionsResultListeners.size());
    }

    /**
     * Starts a fresh activity, asks for the camera permission from a worker thread, waits until
     * its listener is registered, answers with the given results and returns what the worker's
     * call gave.
     */
    private boolean requestOnWorker(int[] results) throws Exception {
        // Android answers a second request at once while one is in flight: each gets a new activity.
        activity = Engine.start();
        context = Engine.context(activity);
        final AtomicReference<Boolean> granted = new AtomicReference<>();
        final Thread worker = new Thread(() -> {
            try {
                granted.set(context.requestPermission("android.permission.CAMERA"));
            }
            catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        // The request is posted to the main looper, so the loop idles until the listener appears;
        // the worker must still be blocked when the answer is sent.
        while (context.onPermissionsResultListeners.isEmpty()) {
            Engine.idle();
            Thread.sleep(5);
        }
        assertTrue(worker.isAlive());
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[] {"android.permission.CAMERA"}, results);
        // The join is bounded, so a worker that never wakes fails the test when the null result is
        // unboxed instead of hanging it.
        worker.join(5000);
        Engine.idle();
        return granted.get();
    }

    @Test
    public void permissionRequestOnAWorkerWaitsForTheResult() throws Exception {
        // The request is granted only when every result is 0; one denial among two results, or an
        // empty result array, gives false.
        assertTrue(requestOnWorker(new int[] {0}));
        assertFalse(requestOnWorker(new int[] {0, -1}));
        assertFalse(requestOnWorker(new int[0]));
    }

    @Test
    public void languagesMatchTheManifestList() {
        // enumUserLanguages returns the system list unchanged, while enumLanguages keeps only
        // entries that match the manifest's KD_LOCALE_LIST, so sv-SE drops out and the other four
        // stay in order.
        LocaleList.setDefault(LocaleList.forLanguageTags("fr-CA,sv-SE,pt-PT,zh-TW,en-GB"));
        assertArrayEquals(new String[] {"fr-CA", "sv-SE", "pt-PT", "zh-TW", "en-GB"}, context.enumUserLanguages());
        assertArrayEquals(new String[] {"fr-CA", "pt-PT", "zh-TW", "en-GB"}, context.enumLanguages());
    }

    @Test
    public void languageMatchingComparesScriptThenRegion() {
        // zh-TW matches zh-Hant but not zh-Hans, a bare de matches de-AT, and en does not match
        // fr.
        assertTrue(KDUtils.Locale_match(Locale.forLanguageTag("zh-Hant"), Locale.forLanguageTag("zh-TW")));
        assertFalse(KDUtils.Locale_match(Locale.forLanguageTag("zh-Hans"), Locale.forLanguageTag("zh-TW")));
        assertTrue(KDUtils.Locale_match(Locale.forLanguageTag("de"), Locale.forLanguageTag("de-AT")));
        assertFalse(KDUtils.Locale_match(Locale.forLanguageTag("en"), Locale.forLanguageTag("fr")));
    }

    @Test
    public void primaryLanguageOverrideIsKeptAndApplied() {
        // A new activity started after the override shows de as its first configuration locale,
        // and setting an empty string clears the stored value.
        assertNull(context.getPrimaryLanguageOverride());
        context.setPrimaryLanguageOverride("de");
        assertEquals("de", context.getPrimaryLanguageOverride());
        assertEquals("de", Engine.start().getResources().getConfiguration().getLocales().get(0).getLanguage());
        context.setPrimaryLanguageOverride("");
        assertNull(context.getPrimaryLanguageOverride());
    }

    @Test
    public void assetsOpenThroughTheEnginesDescriptor() throws Exception {
        // A five-byte temporary file is opened by absolute path, and the descriptor covers the
        // whole file from offset 0; a path that does not exist throws FileNotFoundException.
        final File asset = File.createTempFile("asset", ".bin");
        try (FileOutputStream out = new FileOutputStream(asset)) {
            out.write(new byte[] {1, 2, 3, 4, 5});
        }
        final AssetFileDescriptor fd = context.openAssetFd(asset.getAbsolutePath());
        assertEquals(0, fd.getStartOffset());
        assertEquals(5, fd.getLength());
        try (FileInputStream in = fd.createInputStream()) {
            assertEquals(1, in.read());
        }
        try {
            context.openAssetFd("missing/none.bin");
            fail();
        }
        catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void operationsHoldAWakeLock() {
        // beginOperation acquires a wake lock that stays held until endOperation is given the
        // returned handle.
        final Object operation = context.beginOperation("download");
        final PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        context.endOperation(operation);
        assertFalse(lock.isHeld());
    }

    @Test
    public void displayAttributesWithTheEstimatedSafeArea() {
        // 360 by 780 dp at xxhdpi, three pixels per dp, gives 1080 by 2340 pixels; the expected
        // safe area is offset by 105 pixels along the long side.
        RuntimeEnvironment.setQualifiers("w360dp-h780dp-port-xxhdpi");
        KDUtils.invalidateDisplayMetrics(activity);
        assertEquals(1080, context.kdQueryAttrib_WIDTH());
        assertEquals(2340, context.kdQueryAttrib_HEIGHT());
        final DisplayMetrics metrics = KDUtils.getDisplayMetrics(activity);
        // DPI is the integer mean of xdpi and ydpi.
        assertEquals((int) (metrics.xdpi + metrics.ydpi) / 2, context.kdQueryAttrib_DPI());
        assertArrayEquals(new int[] {0, 105, 1080, 2130}, context.kdQueryAttrib_SAFEAREA());

        // Metrics are cached, so the orientation change is followed by an invalidate; the
        // 105-pixel offset then moves from the vertical to the horizontal component.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        KDUtils.invalidateDisplayMetrics(activity);
        assertArrayEquals(new int[] {105, 0, 2130, 1080}, context.kdQueryAttrib_SAFEAREA());
    }

    @Test
    public void openUrlStartsTheIntentAndReportsTheStatus() {
        // Each call reports its id to kdOpenURL_done: status 0 after the start succeeds, and
        // status 1 once checkActivities makes starts with no matching activity fail, store links
        // included.
        context.kdOpenURL(11, "https://example.com/page", null);
        assertEquals("https://example.com/page", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(Engine.calls().contains("kdOpenURL_done(11, 0)"));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        context.kdOpenURL(12, "https://example.com/other", null);
        assertTrue(Engine.calls().contains("kdOpenURL_done(12, 1)"));

        context.kdOpenURL(13, "https://play.google.com/store/apps/details?id=com.example", null);
        assertTrue(Engine.calls().contains("kdOpenURL_done(13, 1)"));
    }

    @Test
    public void storeLinksAreFollowedThroughRedirects() throws Exception {
        // A local server on a free port answers with a 302 and then a 301. The paths carry the
        // store host name, so the link is handled as a store link and followed through both
        // redirects.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/play.google.com/first", exchange -> {
            exchange.getResponseHeaders().add("Location", base + "/play.google.com/second");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/play.google.com/second", exchange -> {
            exchange.getResponseHeaders().add("Location", "https://play.google.com/store/apps/details?id=com.example");
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
        });
        server.start();
        try {
            // Resolution runs off the main thread, so awaitCall polls. A toast is shown while the
            // store is contacted, and the final Location is the data of the started intent.
            context.kdOpenURL(21, base + "/play.google.com/first", null);
            Engine.awaitCall("kdOpenURL_done(21, 0)");
            assertEquals("contacting_Play Store", ShadowToast.getTextOfLatestToast());
            assertEquals("https://play.google.com/store/apps/details?id=com.example", shadowOf(activity).getNextStartedActivity().getDataString());
        }
        finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void intentForUrlTakesTheIntentParameterAndMailBodies() {
        // An intent query parameter sets the action and is removed from the data wherever it
        // stands, keeping the other parameters; the intent also carries NEW_TASK and CLEAR_TASK.
        Intent intent = KDUtils.intentForURL("tel:123?a=1&intent=android.intent.action.DIAL");
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:123?a=1", intent.getDataString());
        assertEquals("tel:123?a=1", KDUtils.intentForURL("tel:123?intent=android.intent.action.DIAL&a=1").getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());

        // A mailto with a query becomes ACTION_SEND as plain text, with the recipient, cc, subject
        // and decoded body placed in the matching extras.
        intent = KDUtils.intentForURL("mailto:a@example.com?cc=c@example.com&subject=Hi&body=Hello%20there");
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertArrayEquals(new String[] {"a@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"c@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello there", intent.getStringExtra(Intent.EXTRA_TEXT));

        // A body starting with <html> is sent as text/html in EXTRA_HTML_TEXT, except for the
        // manufacturer set below through ShadowBuild, where it goes into EXTRA_TEXT instead.
        intent = KDUtils.intentForURL("mailto:a@example.com?body=%3Chtml%3E%3Cb%3EHi%3C%2Fb%3E");
        assertEquals("text/html", intent.getType());
        assertEquals("<html><b>Hi</b>", intent.getStringExtra(Intent.EXTRA_HTML_TEXT));
        ShadowBuild.setManufacturer("amazon");
        intent = KDUtils.intentForURL("mailto:a@example.com?body=%3Chtml%3E%3Cb%3EHi%3C%2Fb%3E");
        assertEquals("text/html", intent.getType());
        assertEquals("<html><b>Hi</b>", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(intent.hasExtra(Intent.EXTRA_HTML_TEXT));

        // A mailto without a query stays a view intent with no body extra.
        intent = KDUtils.intentForURL("mailto:a@example.com");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertFalse(intent.hasExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Shows a three-button dialog with the given callback and checks its title and message before
     * returning it.
     */
    private AlertDialog showMessage(long callback) {
        context.kdShowMessage("Title", "Message", new String[] {"A", "B", "C"}, callback);
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void messageBoxReportsTheButtonOnce() {
        // The positive, negative and neutral buttons report indices 0, 1 and 2, and the neutral
        // button carries the third label; dismissing without a button reports -1, and each dialog
        // reports exactly once.
        showMessage(31).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        showMessage(32).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        final AlertDialog third = showMessage(33);
        assertEquals("C", third.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        third.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        showMessage(34).dismiss();
        Engine.idle();
        assertEquals(Arrays.asList("kdShowMessageNative(31, 0)", "kdShowMessageNative(32, 1)", "kdShowMessageNative(33, 2)", "kdShowMessageNative(34, -1)"), Engine.calls());
    }

    @Test
    public void idleTimerAndVibrator() {
        // Disabling the idle timer sets FLAG_KEEP_SCREEN_ON on the window, and the getter reads
        // the state back.
        context.kdSetIdleTimerState(false);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertFalse(context.kdGetIdleTimerState());
        context.kdSetIdleTimerState(true);
        assertTrue(context.kdGetIdleTimerState());

        // Vibration counts as available only while the vibrator service reports a vibrator.
        assertTrue(context.kdGetVibrateAvailability());
        shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        assertFalse(context.kdGetVibrateAvailability());
    }

    @Test
    public void pathsFallBackWhenStorageIsMissing() {
        assertEquals(activity.getFilesDir().getAbsolutePath(), KDUtils.getInternalDataPath(activity));
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), KDUtils.getExternalCachePath(activity));
        // A wrapper whose storage getters throw or return null forces each fallback: a built path
        // ending in the package's files folder, the internal cache dir, and a built external path
        // under Android/data.
        final Context missing = new ContextWrapper(activity) {
            @Override public File getFilesDir() { throw new IllegalStateException(); }
            @Override public File getExternalCacheDir() { return null; }
            @Override public File getExternalFilesDir(String type) { return null; }
        };
        assertTrue(KDUtils.getInternalDataPath(missing).endsWith("/data/com.g5e.homicidesquadlapg.android/files/"));
        assertEquals(activity.getCacheDir().getAbsolutePath(), KDUtils.getExternalCachePath(missing));
        assertTrue(KDUtils.getExternalDataPath(missing).endsWith("/Android/data/com.g5e.homicidesquadlapg.android/files/"));

        // getUDID returns the secure ANDROID_ID setting as stored.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        assertEquals("device-1", KDUtils.getUDID(activity));
    }

    @Test
    public void queryParameterRules() {
        // Keys match whole, so xk does not count as k; the first k wins and is URL-decoded. A URL
        // without a query, a missing key, or a key with no = all give null.
        assertEquals("2", KDUtils.getQueryParameter("http://x/?xk=1&k=2", "k"));
        assertEquals("a b", KDUtils.getQueryParameter("http://x/?k=a%20b&k=c", "k"));
        assertNull(KDUtils.getQueryParameter("http://x/k=1", "k"));
        assertNull(KDUtils.getQueryParameter("http://x/?kk=1&j=2", "k"));
        assertNull(KDUtils.getQueryParameter("http://x/?a=1&k", "k"));
    }

    @Test
    public void displayMetricsFollowTheRequestedOrientation() {
        // A landscape request swaps width and height in the returned metrics.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        KDUtils.invalidateDisplayMetrics(activity);
        final DisplayMetrics swapped = KDUtils.getDisplayMetrics(activity);
        assertTrue(swapped.widthPixels > swapped.heightPixels);
        // Swapped metrics are not cached; matching ones are, until invalidated.
        assertTrue(swapped != KDUtils.getDisplayMetrics(activity));
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        KDUtils.invalidateDisplayMetrics(activity);
        final DisplayMetrics matching = KDUtils.getDisplayMetrics(activity);
        assertSame(matching, KDUtils.getDisplayMetrics(activity));
        KDUtils.invalidateDisplayMetrics(activity);
        assertTrue(matching != KDUtils.getDisplayMetrics(activity));

        // The default phone-sized display is not a tablet, but a 960 by 600 dp mdpi display is.
        assertFalse(KDUtils.isTabletDisplay(activity));
        RuntimeEnvironment.setQualifiers("w960dp-h600dp-mdpi");
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        KDUtils.invalidateDisplayMetrics(activity);
        assertTrue(KDUtils.isTabletDisplay(activity));
    }

    @Test
    public void metaDataPrefersTheActivity() throws Exception {
        // Meta-data is read from the activity before the application; the int 5 comes back as "5",
        // and the application alone still gives the manifest list.
        assertEquals("en,de,fr,es,it,ja,ko,pt-BR,ru,zh-Hans,zh-Hant", KDUtils.getMetaDataString(activity, "KD_LOCALE_LIST"));
        assertNull(KDUtils.getMetaDataString(activity, "KD_MISSING"));
        final ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        info.metaData = new Bundle();
        info.metaData.putInt("KD_LOCALE_LIST", 5);
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        assertEquals("5", KDUtils.getMetaDataString(activity, "KD_LOCALE_LIST"));
        assertEquals("en,de,fr,es,it,ja,ko,pt-BR,ru,zh-Hans,zh-Hant", KDUtils.getMetaDataString(activity.getApplication(), "KD_LOCALE_LIST"));

        // kdGetClass loads a class by name and lets ClassNotFoundException propagate for a missing
        // one.
        assertSame(String.class, KDNativeContext.kdGetClass("java.lang.String"));
        try {
            KDNativeContext.kdGetClass("com.g5e.Missing");
            fail();
        }
        catch (ClassNotFoundException expected) {
        }
    }
}

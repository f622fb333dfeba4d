/*
 * Checks what MainActivity does under Robolectric when started and driven through its lifecycle.
 * This covers the environment variables and native calls it sends to the engine and their order,
 * window and splash handling, orientation following the auto-rotate setting, and the email and
 * crash-report helpers. It also covers how results, intents and permission answers reach
 * KDNativeContext listeners. Most tests start from Engine.start or Engine.controller and read back
 * Engine.calls and Engine.log, where native and library calls are kept as strings. Engine.clear
 * empties them so later assertions see only what one step caused. Windows are found through the
 * shadow window manager, where the splash is the ImageView window.
 */
package com.g5e.homicidesquadlapg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.g5e.Engine;
import com.g5e.KDNativeContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Lists the views the shadow window manager holds for this activity; the splash window is
     * among them while it is attached.
     */
    private static List<View> windows(Activity activity) {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    /**
     * Returns the first ImageView window, or null when the splash was removed or never added;
     * tests rely on that null to prove removal.
     */
    private static ImageView splash(Activity activity) {
        for (View view : windows(activity))
            if (view instanceof ImageView)
                return (ImageView) view;
        return null;
    }

    @Test
    public void startSetsUpTheEngineAndTheWindow() {
        final MainActivity activity = Engine.start();

        assertTrue(Engine.log("FirebaseAnalytics").contains("setUserProperty app_type=installed"));
        assertTrue(Engine.log("FMOD").contains("init com.g5e.homicidesquadlapg.android"));
        final List<String> calls = Engine.calls();
        // The whole locale list reaches the engine as one comma-separated value.
        assertTrue(calls.contains("kdSetenvNative(KD_LOCALE_LIST, en,de,fr,es,it,ja,ko,pt-BR,ru,zh-Hans,zh-Hant)"));
        assertTrue(calls.contains("kdSetenvNative(KD_APP_ID, com.g5e.homicidesquadlapg.android)"));
        // Path, device id and platform values depend on the host, so only that each key was set is
        // checked.
        for (String key : new String[] {"KD_APK_PATH", "KD_APP_PATH", "KD_TMP_PATH", "KD_DATA_PATH", "KD_LOCALDATA_PATH", "KD_CACHE_PATH", "KD_UDID", "KD_ATTRIB_PLATFORM"})
            assertTrue(key, calls.stream().anyMatch(call -> call.startsWith("kdSetenvNative(" + key + ", ")));
        // The environment is set before the engine starts, and the engine before the activity is created.
        assertTrue(calls.indexOf("kdInitNative()") > calls.indexOf("kdSetenvNative(KD_APP_ID, com.g5e.homicidesquadlapg.android)"));
        // onCreateNative must come right after kdInitNative, with the app id as its single
        // argument.
        assertEquals(calls.indexOf("kdInitNative()") + 1, calls.indexOf("onCreateNative([com.g5e.homicidesquadlapg.android])"));
        assertTrue(activity.crashReportIsAvailable());

        final Window window = activity.getWindow();
        // The window must be fullscreen with no action bar, and the splash must sit in its own
        // window of type LAST_APPLICATION_WINDOW.
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(window.hasFeature(Window.FEATURE_ACTION_BAR));
        assertNotNull(splash(activity));
        assertEquals(WindowManager.LayoutParams.LAST_APPLICATION_WINDOW, ((WindowManager.LayoutParams) splash(activity).getLayoutParams()).type);
    }

    @Test
    public void intentExtrasReachTheEngineEnvironment() {
        // An extra on the launching intent becomes an engine variable of the same name and value.
        Robolectric.buildActivity(MainActivity.class, Engine.launcherIntent().putExtra("KD_SERVER", "local")).setup();
        assertTrue(Engine.calls().contains("kdSetenvNative(KD_SERVER, local)"));
    }

    @Test
    public void lifecycleReachesTheEngine() {
        final ActivityController<MainActivity> controller = Engine.controller().setup();
        final MainActivity activity = controller.get();
        final BackupManager backup = new BackupManager(activity);
        // Cleared after setup so the list holds only the calls that pause and resume cause.
        Engine.clear();

        controller.pause();
        assertEquals(Arrays.asList("onPauseNative()"), Engine.calls());
        // Pausing also marks backup data as changed.
        assertTrue(shadowOf(backup).isDataChanged());
        controller.resume();
        assertEquals(Arrays.asList("onPauseNative()", "onResumeNative()"), Engine.calls());

        activity.onBackPressed();
        // Back press must not finish the activity.
        assertFalse(activity.isFinishing());

        // Visibility is reset to 0 first, so the immersive sticky flag can only come from
        // regaining focus.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    }

    /** MainActivity that notes when the framework's search starts. */
    public static class SearchProbe extends MainActivity {
        /**
         * Set by startSearch, which tells the test whether the framework search actually ran.
         */
        boolean searched;

        @Override
        public void startSearch(String initialQuery, boolean selectInitialQuery, android.os.Bundle appSearchData, boolean globalSearch) {
            searched = true;
        }
    }

    @Test
    public void searchIsSwallowedExceptOnAmazonDevices() {
        final SearchProbe activity = Robolectric.buildActivity(SearchProbe.class).setup().get();
        // By default the request is reported as handled but no search starts; once ShadowBuild
        // sets the manufacturer the test names, the search does start.
        assertTrue(activity.onSearchRequested());
        assertFalse(activity.searched);
        ShadowBuild.setManufacturer("Amazon");
        activity.onSearchRequested();
        assertTrue(activity.searched);
    }

    @Test
    public void finishingShutsTheEngineDownAndEndsTheProcess() {
        final ActivityController<MainActivity> controller = Engine.controller().setup();
        controller.get().finish();
        // Finishing and then pausing drives the shutdown. The status Engine.exitStatus reports for
        // this block must be 0, and onDestroyNative must precede kdShutdownNative.
        final Integer status = Engine.exitStatus(() -> {
            controller.pause();
            Engine.idle();
        });
        assertEquals(Integer.valueOf(0), status);
        final List<String> calls = Engine.calls();
        assertTrue(calls.indexOf("onDestroyNative()") < calls.indexOf("kdShutdownNative()"));
        assertTrue(Engine.log("FMOD").contains("close"));
    }

    @Test
    public void orientationFollowsAutoRotate() {
        final MainActivity activity = Engine.start();
        final Uri setting = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // With auto-rotate on, a fixed landscape request becomes SENSOR_LANDSCAPE once the
        // setting's change is notified. Idle lets that notification be delivered before the check.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        activity.getContentResolver().notifyChange(setting, null);
        Engine.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A later portrait request becomes SENSOR_PORTRAIT on the next notification.
        activity.getContentResolver().notifyChange(setting, null);
        Engine.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        // Turning auto-rotate off turns the sensor portrait request back into plain PORTRAIT.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        activity.getContentResolver().notifyChange(setting, null);
        Engine.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void orientationAtStartFollowsAutoRotate() {
        // Before the setting is written, a fresh start leaves the orientation unspecified; with
        // auto-rotate at 1, a new start asks for SENSOR.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, Engine.start().getRequestedOrientation());
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, Engine.start().getRequestedOrientation());
    }

    @Test
    public void dismissSplashFadesItOutAndRemovesIt() {
        final MainActivity activity = Engine.start();
        final ImageView splash = splash(activity);
        // dismissSplash tells the engine at once. After 700 ms of main-looper time the fade has
        // reached alpha 0, the splash window is gone and its drawable released.
        activity.dismissSplash();
        assertTrue(Engine.calls().contains("nativeOnDismissSplash()"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(700, TimeUnit.MILLISECONDS);
        assertEquals(0f, splash.getAlpha(), 0f);
        assertNull(splash(activity));
        assertNull(splash.getDrawable());
    }

    @Test
    public void splashDismissedBeforeAttachIsNeverShown() {
        final ActivityController<MainActivity> controller = Engine.controller().create();
        // Dismissing between create and start must keep the splash window from being added when
        // the activity later becomes visible.
        controller.get().dismissSplash();
        controller.start().resume().visible();
        assertNull(splash(controller.get()));
    }

    @Test
    public void resultsIntentsAndPermissionsReachTheirListeners() {
        final ActivityController<MainActivity> controller = Engine.controller().setup();
        final MainActivity activity = controller.get();
        final KDNativeContext context = Engine.context(activity);
        final List<String> heard = new ArrayList<>();
        context.onResultListeners.add((requestCode, resultCode, data) -> heard.add("result " + requestCode + " " + resultCode));
        context.onNewIntentListeners.add((a, intent) -> heard.add("intent " + intent.getData()));
        context.onPermissionsResultListeners.add((requestCode, permissions, results) -> heard.add("permissions " + requestCode));

        // The activity result goes to the engine, with -1 for RESULT_OK and null data, and to the
        // result listeners.
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        assertTrue(Engine.calls().contains("nativeOnActivityResult(7, -1, null)"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hs://open")));
        activity.onRequestPermissionsResult(9, new String[0], new int[0]);
        // Each listener list hears its own event, in the order the events arrived.
        assertEquals(Arrays.asList("result 7 -1", "intent hs://open", "permissions 9"), heard);
    }

    @Test
    public void displayChangesReachTheEngineOnlyWhenTheSizeChanged() {
        final MainActivity activity = Engine.start();
        Engine.clear();
        // A configuration equal to the current one must not signal the engine.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertFalse(Engine.calls().contains("kdDisplayChanged()"));

        // Changing the screen qualifiers changes the size, so the next configuration change must
        // signal the engine.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp");
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertTrue(Engine.calls().contains("kdDisplayChanged()"));
    }

    @Test
    public void sendEmailAttachesEachBody() {
        final MainActivity activity = Engine.start();
        // A single body goes as ACTION_SEND with one stream Uri, a file in the HSQLA.mail
        // directory named by the given file name.
        activity.sendEmail("dev@example.com", new byte[][] {"one".getBytes()}, new String[] {"log.txt"});
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("HSQLA Log from " + android.os.Build.MODEL + " Version "));
        assertEquals("dev@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Pls find HSQUAD log/save in attachment", mail.getStringExtra(Intent.EXTRA_TEXT));
        final Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertTrue(attachment.getPath().endsWith("HSQLA.mail/log.txt"));

        // Two bodies go as ACTION_SEND_MULTIPLE with a list of two Uris.
        activity.sendEmail("dev@example.com", new byte[][] {"one".getBytes(), "two".getBytes()}, new String[] {"a.txt", "b.txt"});
        mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(2, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());
    }

    @Test
    public void sendEmailGoesOutWithoutAttachmentsWhenWritingThemFails() {
        final MainActivity activity = Engine.start();
        // One body but no file names means the attachment cannot be written, yet the mail still
        // goes out as ACTION_SEND, without a stream.
        activity.sendEmail("dev@example.com", new byte[][] {"one".getBytes()}, new String[0]);
        final Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void crashReportsReachTheService() {
        final MainActivity activity = Engine.start();
        activity.crashReportSetUserID("player-1");
        activity.crashReportSetKeyValue("level", "3");
        activity.crashReportLog("entered level");
        // The function, file and line arrays are read in parallel: index 0 gives update in
        // game.lua at 10, and index 1 gives main in main.lua at 2.
        activity.crashReportException("boom", new String[] {"update", "main"}, new String[] {"game.lua", "main.lua"}, new int[] {10, 2});
        assertEquals(Arrays.asList("setUserId player-1", "setCustomKey level=3", "log entered level", "recordException boom"), Engine.log("FirebaseCrashlytics"));
        // The fourth log entry is the recorded exception; its stack holds the Lua frames in the
        // order passed, with class name Lua.
        final StackTraceElement[] stack = ShadowLog.getLogsForTag("FirebaseCrashlytics").get(3).throwable.getStackTrace();
        assertEquals(new StackTraceElement("Lua", "update", "game.lua", 10), stack[0]);
        assertEquals(new StackTraceElement("Lua", "main", "main.lua", 2), stack[1]);

        activity.crashReportException("java", null, null, null);
        // With null arrays, the recorded stack keeps ordinary Java frames instead of Lua ones.
        assertNotEquals("Lua", ShadowLog.getLogsForTag("FirebaseCrashlytics").get(4).throwable.getStackTrace()[0].getClassName());
    }

    @Test
    public void guidsAreNewAndTheSdkVersionIsTheHosts() {
        final MainActivity activity = Engine.start();
        final String guid = activity.GenerateGuid();
        // Each call gives a canonical UUID string, so parsing and printing it returns the same
        // text, and a second call gives a different one.
        assertEquals(guid, UUID.fromString(guid).toString());
        assertNotEquals(guid, activity.GenerateGuid());
        assertEquals(android.os.Build.VERSION.SDK_INT, MainActivityBase.GetSDKVersion());
    }
}

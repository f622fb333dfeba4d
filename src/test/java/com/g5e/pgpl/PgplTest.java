/*
 * Robolectric tests for the pgpl helpers, each run against a MainActivity and its KDNativeContext
 * from Engine.start(). What the helpers hand to the native side shows up as strings in
 * Engine.calls() or Engine.log(tag), so most checks read the newest entries right after an action.
 * Broadcasts and location updates are queued, so those tests call Engine.idle() before checking.
 * start() clears the two Util statics before every test. The ShadowKeyboardDisplay shadow is
 * installed only for the keyboard test, where its static insets shrink the display rect.
 */
package com.g5e.pgpl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.g5e.Engine;
import com.g5e.KDNativeContext;
import com.g5e.homicidesquadlapg.android.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class PgplTest {
    private MainActivity activity;
    private KDNativeContext context;

    @Before
    public void start() throws Exception {
        activity = Engine.start();
        context = Engine.context(activity);
        // Util keeps what it was handed for the process; each test starts as a new one.
        for (String name : new String[] {"mInstallReferrer", "mLastCustomPushData"}) {
            // getDeclaredField reaches the private statics, and set with a null receiver writes
            // the static value itself rather than a field of an instance.
            final Field field = Util.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    public void pushDataReachesTheEngineOnlyInTheForeground() throws Exception {
        // With onStart false the push is not taken as custom data, so the stored value stays the
        // empty string.
        Util.GetInstance().OnPushReceived(new JSONObject("{\"u\":\"background\",\"onStart\":false}"));
        assertEquals("", Util.GetLastCustomPushData());
        Util.GetInstance().OnPushReceived(new JSONObject("{\"u\":\"offer=7\",\"onStart\":true}"));
        // Only the newest engine call is compared: subList(size - 1, size) is that single entry,
        // and it carries the u value of the push.
        assertEquals(Arrays.asList("OnPushReceived(offer=7)"), Engine.calls().subList(Engine.calls().size() - 1, Engine.calls().size()));
        assertEquals("offer=7", Util.GetLastCustomPushData());
    }

    @Test
    public void launchUrlAndDeviceOrientation() {
        // The activity from start() carries no data URI, so the launch URL reads as empty; a
        // second activity opened with a VIEW intent reports its URI string unchanged.
        assertEquals("", Util.GetLaunchURL(context));
        final MainActivity viewed = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("hs://offer/7"))).setup().get();
        assertEquals("hs://offer/7", Util.GetLaunchURL(Engine.context(viewed)));

        // Rotation 0 reads as portrait; the shadow display's rotation then maps 90 to
        // landscape-right and 270 to landscape-left.
        assertEquals(Util.DEVICE_ORIENTATION_PORTRAIT, Util.GetDeviceOrientation(context));
        final ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        display.setRotation(Surface.ROTATION_90);
        assertEquals(Util.DEVICE_ORIENTATION_LANDSCAPE_RIGHT, Util.GetDeviceOrientation(context));
        display.setRotation(Surface.ROTATION_270);
        assertEquals(Util.DEVICE_ORIENTATION_LANDSCAPE_LEFT, Util.GetDeviceOrientation(context));
    }

    @Test
    public void installReferrerArrivesThroughTheStoresBroadcast() {
        // The referrer extra is percent-encoded; decoded it reads utm_source=xp&pgplReferrerId=42,
        // and only the id value 42 is expected back.
        final Intent referral = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName())
                .putExtra("referrer", "utm_source%3Dxp%26pgplReferrerId%3D42");
        // Broadcast delivery is queued on the main looper, so the test idles before reading the
        // referrer.
        activity.sendBroadcast(referral);
        Engine.idle();
        assertEquals("42", Util.GetInstallReferrer(context));
        // A referrer that arrives in this process is not left behind in the shared preferences.
        assertFalse(activity.getSharedPreferences(Util.PGPL_PREFS, 0).contains(Util.KEY_REFERRER));
    }

    @Test
    public void installReferrerOfAnEarlierProcessIsReadOnce() {
        // Stores a referrer under KEY_REFERRER, as a previous process would leave it; the expected
        // result is just the 9, without the escaped characters that follow it.
        activity.getSharedPreferences(Util.PGPL_PREFS, 0).edit().putString(Util.KEY_REFERRER, "pgplReferrerId%3D9%2525x").commit();
        assertEquals("9", Util.GetInstallReferrer(context));
        // Reading consumes the stored entry, so it is not read a second time.
        assertFalse(activity.getSharedPreferences(Util.PGPL_PREFS, 0).contains(Util.KEY_REFERRER));
        // A new stored referrer without pgplReferrerId, followed by a live referrer without one,
        // leaves the result empty instead of the 9 read before.
        activity.getSharedPreferences(Util.PGPL_PREFS, 0).edit().putString(Util.KEY_REFERRER, "utm_source%3Dxp").commit();
        Util.GetInstance().OnReferrerReceived("utm_source=none");
        assertEquals("", Util.GetInstallReferrer(context));
    }

    /** The host's display while a keyboard or a status bar is shown: the visible rect loses its height at the bottom or the top. */
    @Implements(Display.class)
    public static class ShadowKeyboardDisplay extends ShadowDisplay {
        /**
         * Pixels taken off the bottom of the rect; the test sets it and puts it back to 0.
         */
        static int keyboard;
        /**
         * Pixels taken off the top of the rect.
         */
        static int statusBar;
        @RealObject private Display display;

        @Implementation
        protected void getRectSize(Rect outSize) {
            // The @Direct reflector call runs the display's own getRectSize and skips this shadow,
            // so the insets are applied exactly once to the real size.
            reflector(DisplayReflector.class, display).getRectSize(outSize);
            outSize.bottom -= keyboard;
            outSize.top += statusBar;
        }

        @ForType(Display.class)
        interface DisplayReflector {
            @Direct
            void getRectSize(Rect outSize);
        }
    }

    @Test
    @Config(shadows = ShadowKeyboardDisplay.class)
    public void keyboardFrameFollowsTheVisibleDisplayFrame() {
        final KeyboardHelper helper = new KeyboardHelper(context);
        final View content = activity.findViewById(android.R.id.content);
        // With no insets the root view is 470 pixels high; the frame numbers below follow from it.
        assertEquals(470, content.getRootView().getHeight());
        assertEquals(0, helper.GetKeyboardHeight());
        // A 200-pixel keyboard leaves the visible frame ending at 470 - 200 = 270, so the keyboard
        // frame is x 0, y 270, the full width 320 and height 200; dispatchOnGlobalLayout makes the
        // helper recompute it.
        ShadowKeyboardDisplay.keyboard = 200;
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(Arrays.asList(0, 270, 320, 200), Arrays.asList(helper.GetKeyboardX(), helper.GetKeyboardY(), helper.GetKeyboardWidth(), helper.GetKeyboardHeight()));
        ShadowKeyboardDisplay.keyboard = 0;
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, helper.GetKeyboardHeight());
        // A 25-pixel status bar shrinks the frame at the top only, and the helper still reports no
        // keyboard; the inset is reset before the assertion so the static does not carry over.
        ShadowKeyboardDisplay.statusBar = 25;
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        ShadowKeyboardDisplay.statusBar = 0;
        assertEquals(0, helper.GetKeyboardHeight());
    }

    @Test
    public void geoLocationReportsTheLastFixThenTheUpdate() {
        final LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        final GeoLocation geo = new GeoLocation(context);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The network provider is enabled but no location permission is granted:
        // CheckAccessibility gives 4 and GetCurrentGeoPosition fails.
        assertEquals(4, geo.CheckAccessibility());
        assertFalse(geo.GetCurrentGeoPosition());
        // Once the coarse permission is granted, the value becomes 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        assertEquals(1, geo.CheckAccessibility());

        assertTrue(geo.GetCurrentGeoPosition());
        final Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(2.25);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        assertTrue(geo.GetCurrentGeoPosition());
        // The single update comes from the provider that the host picks for the coarse criteria.
        final Location update = new Location(LocationManager.GPS_PROVIDER);
        update.setLatitude(48.75);
        update.setLongitude(2.5);
        // simulateLocation delivers through the looper, so the test idles before reading the
        // callbacks.
        shadowOf(manager).simulateLocation(update);
        Engine.idle();
        // The last three engine calls, in order, are a status-1 call with zero coordinates, the
        // last known fix, and then the simulated update.
        assertEquals(Arrays.asList("CallbackGetPosition(1, 0, 0)", "CallbackGetPosition(0, 48.5, 2.25)", "CallbackGetPosition(0, 48.75, 2.5)"),
                Engine.calls().subList(Engine.calls().size() - 3, Engine.calls().size()));

        // Disabling the provider and telling the helper sends a status-1 call with zero
        // coordinates again, and CheckAccessibility turns to 5.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        geo.onProviderDisabled(LocationManager.NETWORK_PROVIDER);
        assertEquals("CallbackGetPosition(1, 0, 0)", Engine.calls().get(Engine.calls().size() - 1));
        assertEquals(5, geo.CheckAccessibility());
        // Shutdown unregisters the helper, so the location manager is left with no update
        // listeners.
        geo.Shutdown();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        // With the provider removed altogether, the value is 0.
        shadowOf(manager).removeProvider(LocationManager.NETWORK_PROVIDER);
        assertEquals(0, geo.CheckAccessibility());
    }

    @Test
    public void cameraPictureReachesTheEngineAsJpeg() {
        // The camera feature is declared on the shadow package manager so that GetCameraSupported
        // holds.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        final PhotoHelper photos = new PhotoHelper(context);
        assertTrue(photos.GetCameraSupported());
        photos.Init();
        // The capture intent is started for a result; the test reads its request code and feeds
        // results back under it.
        assertTrue(photos.TakeCameraPicture(64, 32));
        final ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A cancelled result yields no picture; the OK result after it carries a 200 by 200 bitmap
        // in the data extra.
        activity.onActivityResult(camera.requestCode, Activity.RESULT_CANCELED, null);
        final Intent shot = new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        activity.onActivityResult(camera.requestCode, Activity.RESULT_OK, shot);
        final List<String> pictures = new ArrayList<>();
        for (String call : Engine.calls())
            if (call.startsWith("OnPictureTaken("))
                pictures.add(call);
        assertEquals(1, pictures.size());
        // FFD8 is the JPEG start-of-image marker, so the bytes handed to the engine are a JPEG.
        assertTrue(pictures.get(0).endsWith("bytes, FFD8)"));
        // After Shutdown, the same OK result is ignored and the count of OnPictureTaken calls
        // stays 1.
        photos.Shutdown();
        activity.onActivityResult(camera.requestCode, Activity.RESULT_OK, shot);
        assertEquals(1, Engine.calls().stream().filter(call -> call.startsWith("OnPictureTaken(")).count());
    }

    @Test
    public void albumPictureIsDecodedAndCroppedToTheSize() throws Exception {
        // A one-slot array lets the anonymous subclass hand the bytes back to the test method.
        final byte[][] taken = new byte[1][];
        // Overriding OnPictureTaken keeps the bytes in the test instead of running the default
        // handler.
        final PhotoHelper photos = new PhotoHelper(context) {
            @Override
            public void OnPictureTaken(byte[] bytes) {
                taken[0] = bytes;
            }
        };
        photos.Init();
        assertTrue(photos.TakeAlbumPicture(40, 30));
        final ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        assertEquals("image/*", album.intent.getType());

        // The picked image is a 400 by 200 PNG written to the cache dir and returned as a file
        // URI.
        final File image = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.onActivityResult(album.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        final Bitmap jpeg = BitmapFactory.decodeByteArray(taken[0], 0, taken[0].length);
        // The result is exactly the 40 by 30 that TakeAlbumPicture asked for, even though 400:200
        // and 40:30 have different aspect ratios.
        assertArrayEquals(new int[] {40, 30}, new int[] {jpeg.getWidth(), jpeg.getHeight()});
    }
}

/*
 * Connects an Android Context to a native engine. start() first sends configuration to the native
 * side as string pairs through kdSetenvNative, taken from manifest meta-data, intent extras, paths
 * and device details, and only then calls kdInitNative. After that, native code calls back into
 * the package-private methods for display metrics, safe area, permissions, languages, URL opening,
 * dialogs, wake locks and platform objects. Activity callbacks are forwarded to the public
 * listener sets or, for display changes, to native code. Work is posted either to the shared main
 * queue, which dispatchMainPump drains, or to one of five executors chosen by priority.
 */
package com.g5e;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class KDNativeContext {
    /**
     * Type codes accepted by dispatchSourceCreate; any other value makes it return null.
     */
    static final int KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK = 0;
    static final int KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE = 1;
    static final int KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS = 2;
    /**
     * Shared by every instance: permission requests, listener removal, toasts and native
     * main-thread work are all posted here and run when dispatchMainPump drains it.
     */
    public static final KDDispatchQueue dispatchMainQueue = new KDDispatchQueue();
    /**
     * Indexed directly by the priority argument of dispatchGlobalAsync and dispatchGlobalAfter, so
     * valid priorities are 0 to 4 in this order.
     */
    static final ScheduledExecutorService[] dispatchExecutors = new ScheduledExecutorService[]{
        new KDDispatchExecutor(10, false),
        new KDDispatchExecutor(5, false),
        new KDDispatchExecutor(3, false),
        new KDDispatchExecutor(2, true),
        new KDDispatchExecutor(1, false),
    };

    public interface OnNewIntentListener {
        void onNewIntent(Activity activity, Intent intent);
    }

    public interface OnResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Callers register here and the matching on* methods fan each event out to every member; being
     * HashSets, they call members in no fixed order and hold a listener only once.
     */
    public final Set<OnNewIntentListener> onNewIntentListeners = new HashSet<>();
    public final Set<OnResultListener> onResultListeners = new HashSet<>();
    public Runnable onMainLayoutAdded;
    public Runnable onMainLayoutRemoved;
    public final Set<ActivityCompat.OnRequestPermissionsResultCallback> onPermissionsResultListeners = new HashSet<>();

    private final Context m_Context;
    /**
     * Null until onConfigurationChanged reads it on API 28 or later with attached insets;
     * kdQueryAttrib_SAFEAREA falls back to an estimate while it is null.
     */
    private DisplayCutout m_DisplayCutout;

    public KDNativeContext(Context context) {
        m_Context = context;
    }

    /**
     * The environment must be complete before native init reads it, so init() runs first and any
     * failure stops start before kdInitNative.
     */
    public void start() {
        try {
            init();
        }
        catch (Exception e) {
            // init declares a checked lookup exception; wrapping it in Error makes start fail
            // without a throws clause.
            throw new Error(e);
        }
        
        kdInitNative();
    }

    public void stop() {
        kdShutdownNative();
    }

    /**
     * Calls kdDisplayChanged only when the screen size or display cutout really changed, so
     * repeated configuration events do not trigger redundant native work.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // Once a cutout is cached, real configuration events are ignored here; passing null as
        // newConfig forces a fresh check.
        if (m_DisplayCutout != null && newConfig != null)
            return;

        DisplayCutout oldDisplayCutout = m_DisplayCutout;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets != null)
                m_DisplayCutout  = windowInsets.getDisplayCutout();
        }

        // Reads the cached metrics, drops the cache and reads again, so the old and new sizes can
        // be compared.
        DisplayMetrics oldDisplayMetrics = KDUtils.getDisplayMetrics(m_Context);
        KDUtils.invalidateDisplayMetrics(m_Context);
        DisplayMetrics newDisplayMetrics = KDUtils.getDisplayMetrics(m_Context);
        // The cutout counts as unchanged when both are the same reference (including both null) or
        // when they are equal.
        if ((oldDisplayMetrics.widthPixels == newDisplayMetrics.widthPixels && oldDisplayMetrics.heightPixels == newDisplayMetrics.heightPixels) && (m_DisplayCutout == oldDisplayCutout || (m_DisplayCutout != null && m_DisplayCutout.equals(oldDisplayCutout))))
            return;

        kdDisplayChanged();
    }

    public void onNewIntent(Activity instance, Intent intent) {
        for (KDNativeContext.OnNewIntentListener listener : onNewIntentListeners) {
            listener.onNewIntent(instance, intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        for (OnResultListener listener : onResultListeners) {
            listener.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Returns null whenever the context is not an Activity; callers such as promisePermissions
     * check this.
     */
    public Activity getActivity() {
        Activity activity = null;
        if (m_Context instanceof Activity) {
            activity = (Activity) m_Context;
        }
        return activity;
    }

    public void onRequestPermissionsResult(
      int requestCode,
      String permissions[],
      int[] grantResults)
    {
        for (ActivityCompat.OnRequestPermissionsResultCallback callback : onPermissionsResultListeners) {
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A one-shot Future that completes when the permission result carrying its own request code
     * arrives; get() blocks on this object's monitor until then.
     */
    static class FuturePermission implements Future<Integer>, ActivityCompat.OnRequestPermissionsResultCallback {
        final int requestCode;

        /**
         * Shared counter; each new instance increments it first, so the first request code is one
         * above this starting value and every later instance gets a different code.
         */
        private static int lastRequestCode = 49374;
        /**
         * Volatile because isDone and the final return in get() read it outside the lock.
         */
        private volatile Integer mResult;

        FuturePermission() {
            requestCode = ++lastRequestCode;
        }

        @Override
        public void onRequestPermissionsResult(
          int requestCode,
          String permissions[],
          int[] grantResults)
        {
            // All registered futures receive every permission result, so results for other
            // requests are ignored here.
            if (requestCode != this.requestCode)
                return;

            synchronized (this) {
                // The result is granted only when KDUtils.verifyPermissions accepts all grant
                // results; it is set and waiters are woken under the same lock that get() waits
                // on.
                mResult = KDUtils.verifyPermissions(grantResults) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                notifyAll();
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancellation is not supported; it returns isCancelled, which is always false, and
            // the future keeps waiting for its result.
            return isCancelled();
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return mResult != null;
        }

        @Override
        public Integer get() throws InterruptedException, ExecutionException {
            // The loop re-checks the result after every wakeup. The check and the wait share the lock
            // with the result's notifyAll, so a result cannot arrive between them.
            synchronized (this) {
                while (!isDone()) {
                    wait();
                }
            }

            return mResult;
        }

        @Override
        public Integer get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            synchronized (this) {
                while (!isDone()) {
                    // Waits once for the whole timeout converted to milliseconds; a timeout of 0
                    // becomes wait(0), which has no limit, and the timeout check below is skipped
                    // for it.
                    wait(unit.toMillis(timeout));
                    // Any wakeup that still finds no result after a positive timeout throws
                    // TimeoutException instead of waiting again.
                    if (timeout > 0 && !isDone()) {
                        throw new TimeoutException();
                    }
                }
            }

            return mResult;
        }
    }

    /**
     * Returns null without an Activity; otherwise it returns at once and the future completes
     * later when onRequestPermissionsResult delivers the matching code.
     */
    public Future<Integer> promisePermissions(final String permissions[]) {
        final Activity activity = getActivity();
        if (activity == null)
            return null;

        final FuturePermission result = new FuturePermission() {
            @Override
            public void onRequestPermissionsResult(
              int requestCode,
              String permissions[],
              int[] grantResults)
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                // Removal is posted instead of done here because this call runs inside the loop
                // over onPermissionsResultListeners, and removing from a HashSet during that
                // iteration would throw ConcurrentModificationException.
                if (isDone()) {
                    final FuturePermission self = this;
                    dispatchMainQueue.post(new Runnable() {
                        @Override
                        public void run() {
                            onPermissionsResultListeners.remove(self);
                        }
                    });
                }
            }
        };

        // Registering and requesting in one posted task puts the listener in place before the
        // request is made, so the result cannot arrive with no listener for it.
        dispatchMainQueue.post(new Runnable() {
            @Override
            public void run() {
                onPermissionsResultListeners.add(result);
                ActivityCompat.requestPermissions(activity, permissions, result.requestCode);
            }
        });

        return result;
    }

    boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(m_Context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when the single permission is granted; it returns false without an
     * Activity.
     */
    boolean requestPermission(String permission) throws InterruptedException, ExecutionException {
        Future<Integer> promise = promisePermissions(new String[]{permission});
        if (promise == null)
            return false;

        // On the main looper thread it returns false without waiting, although the request has
        // already been posted; blocking with get() there would stall the thread that Activity
        // result callbacks run on.
        if (Looper.myLooper() == Looper.getMainLooper())
            return false;

        return promise.get() == PackageManager.PERMISSION_GRANTED;
    }

    String[] enumUserLanguages() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The adjusted locale list is joined with commas, so splitting gives one tag per
            // preferred language in preference order.
            return LocaleList.getAdjustedDefault().toLanguageTags().split(",");
        }

        return new String[] {KDUtils.Locale_toLanguageTag(Locale.getDefault())};
    }

    /**
     * Keeps the user's languages, in the user's order, that match at least one language listed in
     * the manifest, and returns the user's tag rather than the manifest's.
     */
    String[] enumLanguages() {
        String[] userLocales = enumUserLanguages();
        String[] appLocales = enumManifestLanguages();
        List<String> languages = new LinkedList<String>();
        for (int iUserLocale = 0; iUserLocale != userLocales.length; ++iUserLocale) {
            Locale userLocale = KDUtils.Locale_forLanguageTag(userLocales[iUserLocale]);
            for (int iAppLocale = 0; iAppLocale != appLocales.length; ++iAppLocale) {
                if (!KDUtils.Locale_match(KDUtils.Locale_forLanguageTag(appLocales[iAppLocale]), userLocale))
                    continue;

                String language = KDUtils.Locale_toLanguageTag(userLocale);
                // Several manifest entries can match the same user locale, so this linear check
                // keeps each tag only once.
                if (-1 == languages.indexOf(language))
                    languages.add(language);
            }
        }

        return languages.toArray(new String[]{});
    }

    String[] enumManifestLanguages() {
        return KDUtils.getMetaDataString(m_Context, "KD_LOCALE_LIST").split(",");
    }

    String getPrimaryLanguageOverride() {
        return KDNativeApplication.getLanguageOverride(m_Context);
    }

    void setPrimaryLanguageOverride(String language) {
        KDNativeApplication.setLanguageOverride(m_Context, language);
    }

    /**
     * Builds the native environment in layers: application meta-data, then the launching
     * activity's meta-data, then intent extras, then fixed paths and device details, so keys set
     * later are sent after earlier ones with the same name.
     */
    private void init() throws PackageManager.NameNotFoundException {
        ApplicationInfo applicationInfo = m_Context.getPackageManager().getApplicationInfo(m_Context.getPackageName(), PackageManager.GET_META_DATA); 
        Bundle metaData = applicationInfo.metaData;

        if (metaData != null) {
            kdSetenvBundle(metaData);
        }

        Intent intent = null;
        if (m_Context instanceof Activity) {
            intent = ((Activity) m_Context).getIntent();
        }

        // Activity meta-data and extras are read only when the context is an Activity that has an
        // intent.
        if (intent != null) {
            ActivityInfo activityInfo = m_Context.getPackageManager().getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA);
            metaData = activityInfo.metaData;

            if (metaData != null) {
                kdSetenvBundle(metaData);
            }

            metaData = intent.getExtras();
            if (metaData != null) {
                kdSetenvBundle(metaData);

                // An OBB path passed in the extras must be readable; otherwise startup fails with
                // an Error naming the path.
                if (metaData.containsKey("KD_OBB_PATH")) {
                    String OBBpath = metaData.get("KD_OBB_PATH").toString();
                    if (!new File(OBBpath).canRead()) {
                        throw new Error("can't read " + OBBpath);
                    }
                }
 
                if (metaData.containsKey("KD_OBB_PATCH_PATH")) {
                    String OBBpath = metaData.get("KD_OBB_PATCH_PATH").toString();
                    if (!new File(OBBpath).canRead()) {
                        throw new Error("can't read " + OBBpath);
                    }
                }
            }
        }

        kdSetenvNative("KD_APK_PATH", m_Context.getApplicationInfo().sourceDir);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] splitSourceDirs = m_Context.getApplicationInfo().splitSourceDirs;
            if (splitSourceDirs != null) {
                // Each split APK gets its own indexed key, so two splits produce
                // KD_APK_SPLIT_PATH0 and KD_APK_SPLIT_PATH1.
                for (int i = 0; i != splitSourceDirs.length; ++i)
                    kdSetenvNative("KD_APK_SPLIT_PATH" + i, splitSourceDirs[i]);
            }
        }
        kdSetenvNative("KD_APP_PATH", m_Context.getApplicationInfo().nativeLibraryDir);
        kdSetenvNative("KD_TMP_PATH", KDUtils.getInternalCachePath(m_Context));
        kdSetenvNative("KD_DATA_PATH", KDUtils.getInternalDataPath(m_Context));
        kdSetenvNative("KD_LOCALDATA_PATH", KDUtils.getExternalDataPath(m_Context));
        kdSetenvNative("KD_CACHE_PATH", KDUtils.getExternalCachePath(m_Context));

        kdSetenvNative("KD_APP_ID", m_Context.getPackageName());
        kdSetenvNative("KD_JAR_VERSION", " JAR v1 (Dec 16 2021 17:16:24)");
        kdSetenvNative("KD_UDID", KDUtils.getUDID(m_Context));

        // The first supported ABI is the preferred one on API 21 and later; older releases expose
        // only the single CPU_ABI field.
        final String cpuType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
          Build.SUPPORTED_ABIS[0] :
          Build.CPU_ABI;
        kdSetenvNative("KD_ATTRIB_PLATFORM", "Android (" + Build.MANUFACTURER + "; " + Build.MODEL + "; " + Build.BOARD + "; " + cpuType + ") v" + Build.VERSION.RELEASE);

        // Any failure while reading the adapter name, such as a permission error, is printed and
        // skipped so startup still continues without COMPUTERNAME.
        try {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter != null) {
                String deviceName = defaultAdapter.getName();
                if (deviceName != null) {
                    kdSetenvNative("COMPUTERNAME", deviceName);
                }
            }
        }
        catch (Throwable e) {
            System.out.println(e);
        }
    }

    static void dispatchMainPump() {
        dispatchMainQueue.run();
    }

    /**
     * Wraps the two values from native code in a work item and queues it to run on the next
     * dispatchMainPump.
     */
    static void dispatchMainAsync(long context, long work) {
        dispatchMainQueue.post(KDDispatchQueue.NativeWorkItem.obtain(context, work));
    }

    static void dispatchGlobalAsync(int priority, long context, long work) {
        dispatchExecutors[priority].execute(KDDispatchQueue.NativeWorkItem.obtain(context, work));
    }

    static void dispatchGlobalAfter(int priority, long delay, long context, long work) {
        // The delay is taken as nanoseconds.
        dispatchExecutors[priority].schedule(KDDispatchQueue.NativeWorkItem.obtain(context, work), delay, TimeUnit.NANOSECONDS);
    }

    /**
     * Returns null for an unknown type, for a display link before API 16, and for network status
     * when ACCESS_NETWORK_STATE is not granted.
     */
    KDNativeDispatchSource dispatchSourceCreate(int type) {
        switch (type) {
        default:
            return null;
        case KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK:
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                return null;
            }

            return new KDDispatchSourceDisplayLink(m_Context);
        case KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE:
            return new KDDispatchSourceMemoryPressure(m_Context);
        case KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS:
            if (!checkPermission("android.permission.ACCESS_NETWORK_STATE")) {
                return null;
            }

            return new KDDispatchSourceNetworkStatus(m_Context);
        }
    }

    AssetFileDescriptor openAssetFd(String path) throws IOException {
        long[] offset_length = new long[2];
        // Native code returns the descriptor and fills in the asset's offset and length within it;
        // -1 means the asset was not found.
        int fd = kdOpenAssetFd(path, offset_length);
        if (-1 == fd) {
            throw new FileNotFoundException("Asset file: " + path);
        }

        // adoptFd hands ownership of the raw descriptor to the ParcelFileDescriptor, so closing
        // the returned AssetFileDescriptor closes it.
        return new AssetFileDescriptor(ParcelFileDescriptor.adoptFd(fd), offset_length[0], offset_length[1]);
    }

    /**
     * Acquires a partial wake lock and returns it as an opaque token, keeping the CPU running
     * until endOperation receives that same token.
     */
    Object beginOperation(String logTag) {
        PowerManager manager = (PowerManager) m_Context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
       
        lock.acquire();
        return lock;
    }

    /**
     * The argument must be the object returned by beginOperation, because it is cast back to a
     * WakeLock and released.
     */
    void endOperation(Object operation) {
        ((PowerManager.WakeLock) operation).release();
    }

    int kdQueryAttrib_WIDTH() {
        return KDUtils.getDisplayMetrics(m_Context).widthPixels;
    }

    int kdQueryAttrib_HEIGHT() {
        return KDUtils.getDisplayMetrics(m_Context).heightPixels;
    }

    int kdQueryAttrib_DPI() {
        DisplayMetrics dm = KDUtils.getDisplayMetrics(m_Context);

        // The cast applies to the sum before dividing, so this is integer division: xdpi 401.5 and
        // ydpi 403.4 sum to 804.9, truncate to 804 and give 402.
        return (int) (dm.xdpi + dm.ydpi) / 2;
    }

    /**
     * Returns {left, top, width, height} of the area clear of the display cutout, starting from
     * the full screen size.
     */
    int[] kdQueryAttrib_SAFEAREA() {
        DisplayMetrics displayMetrics = KDUtils.getDisplayMetrics(m_Context);
        int[] safeArea = new int[]{0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels};

        try {
            safeArea[0] += m_DisplayCutout.getSafeInsetLeft();
            safeArea[1] += m_DisplayCutout.getSafeInsetTop();

            // Width and height shrink by both opposite insets, because the origin has already
            // moved by the left and top insets.
            safeArea[2] -= m_DisplayCutout.getSafeInsetLeft() + m_DisplayCutout.getSafeInsetRight();
            safeArea[3] -= m_DisplayCutout.getSafeInsetTop() + m_DisplayCutout.getSafeInsetBottom();
        }
        catch (Throwable e) {
            // Either DisplayCutout.class not found or m_DisplayCutout is null
            // Fall back to simple estimating
            int notch = Math.max(0, Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) - Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 16 / 9) / 4;
            // The estimate is a quarter of the length beyond a 16:9 aspect, cut from both ends of
            // the long side: for 1080x2340, 2340 - 1080*16/9 = 420, so notch = 105 and the result
            // is {0, 105, 1080, 2130}; at 16:9 or wider the notch is 0.
            if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
                safeArea[0] += notch;
                safeArea[2] -= notch + notch;
            }
            else {
                safeArea[1] += notch;
                safeArea[3] -= notch + notch;
            }
        }
        return safeArea;
    }

    /**
     * Only http or https URLs whose text contains one of the two store hosts go through redirect
     * resolution; everything else, and any exception on that path, goes straight to
     * kdOpenURL_generic.
     */
    void kdOpenURL(long callback, String url, String predefinedAppId) {
        try {
            if (url.startsWith("http")) {
                if (url.contains("play.google.com")) {
                    kdOpenURL_market(callback, url, "Play Store");
                    return;
                }
                if (url.contains("amazon.com")) {
                    kdOpenURL_market(callback, url, "Amazon Appstore");
                    return;
                }
            }
        }
        catch (Exception e) {
            // fall back to the generic handler below
        }
        kdOpenURL_generic(callback, url);
    }

    private void kdOpenURL_market(final long callback, String url, final String market) throws java.io.IOException {
        // URLs already in the direct app-details form need no resolution and are opened at once.
        if (
          url.startsWith("http://play.google.com/store/apps/details?") ||
          url.startsWith("http://www.amazon.com/gp/mas/dl/android?") ||
          url.startsWith("https://play.google.com/store/apps/details?") ||
          url.startsWith("https://www.amazon.com/gp/mas/dl/android?")
        ) {
            kdOpenURL_generic(callback, url);
            return;
        }

        // Redirects are turned off so that each 301 or 302 can be inspected and followed here;
        // openConnection does not connect, so no network traffic happens on this thread.
        final HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setInstanceFollowRedirects(false);

        // The toast is skipped on API level 25 and otherwise posted to the main queue; it uses the
        // localized "contacting_%s" text filled with the market label.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
            dispatchMainQueue.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(m_Context, String.format(KDUtils.getLocalized("contacting_%s"), market), Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Follow redirects manually until a direct store link is reached
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a background thread, where getResponseCode makes the request; s starts
                // as the current URL so each failure path still has something to open.
                String s = http.getURL().toString();
                try {
                    // A 301 or 302 recurses with the Location header, which opens a new connection
                    // and may stop early once the target matches the direct form; any other status
                    // opens the current URL.
                    if (http.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || http.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                        s = http.getHeaderField("Location");
                        kdOpenURL_market(callback, s, market);
                    }
                    else {
                        kdOpenURL_generic(callback, s);
                    }
                }
                catch (Throwable e) {
                    // Any error, including an unparseable Location, opens the last known URL
                    // through the generic handler, so the callback is still completed.
                    kdOpenURL_generic(callback, s);
                }
                finally {
                    // Each hop's connection is closed here whether it redirected, completed or
                    // failed.
                    http.disconnect();
                }
            }
        });
    }

    /**
     * Reports 0 to the native callback when an activity was started for the URL and 1 when
     * starting it threw.
     */
    private void kdOpenURL_generic(long callback, String url) {
        try {
            m_Context.startActivity(KDUtils.intentForURL(url));
            kdOpenURL_done(callback, 0);
        }
        catch (Throwable e) {
            e.printStackTrace();
            kdOpenURL_done(callback, 1);
        }
    }

    /**
     * Skips null values and sends every other value as its toString text, so numbers and booleans
     * from meta-data arrive as strings.
     */
    void kdSetenvBundle(Bundle metaData) {
        for (String key : metaData.keySet()) {
            Object value = metaData.get(key);
            if (value == null)
                continue;

            String stringValue = value.toString();
            if (stringValue != null) {
                kdSetenvNative(key, stringValue);
            }
        }
    }

    /**
     * Shows a dialog with up to three buttons and reports exactly one result to native code: 0, 1
     * or 2 for the first, second or third button, or -1 when it is dismissed without a button.
     */
    void kdShowMessage(final String title, final String message, final String[] buttons, final long nativeCallback) {
        final boolean[] hasResult = new boolean[1];
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (hasResult[0])
                    return;

                // Dialog button constants are -1, -2 and -3 for positive, negative and neutral, so
                // -(which + 1) maps them to 0, 1 and 2.
                kdShowMessageNative(nativeCallback, -(which + 1));
                // The flag is set before dismiss() so the dismiss listener that follows does not
                // also report -1.
                hasResult[0] = true;
                dialog.dismiss();
            }
        };

        AlertDialog alertDialog = new AlertDialog.Builder(m_Context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (hasResult[0])
                    return;

                kdShowMessageNative(nativeCallback, -1);
                hasResult[0] = true;
            }
        });
        // Buttons past the third are ignored, and with a null or empty array the dialog can only
        // be dismissed.
        if (buttons != null) {
            if (buttons.length > 0)
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, buttons[0], onClick);
            if (buttons.length > 1)
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, buttons[1], onClick);
            if (buttons.length > 2)
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, buttons[2], onClick);
        }
        alertDialog.show();
    }

    boolean kdGetIdleTimerState() {
        // The idle timer counts as enabled when the keep-screen-on flag is clear, so the screen
        // may turn off; kdSetIdleTimerState sets or clears that same flag.
        return 0 == (getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void kdSetIdleTimerState(boolean enable) {
        if (enable) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    boolean kdGetVibrateAvailability() {
        Vibrator vibrator = (Vibrator) m_Context.getSystemService(Context.VIBRATOR_SERVICE);
        return vibrator.hasVibrator();
    }

    KDNativeWindow kdCreateWindow(final long nativeHandle) {
        return new KDNativeWindow(m_Context, nativeHandle);
    }

    KDNativeWebWindow kdCreateWebWindow(final long nativeHandle, final int insetRight, final int insetTop, final String closeButton) {
        return new KDNativeWebWindow(m_Context, nativeHandle, insetRight, insetTop, closeButton);
    }

    KDNativeVideoWindow kdCreateVideoWindow(final long nativeHandle) {
        return new KDNativeVideoWindow(this, nativeHandle);
    }

    /**
     * The store implementation is picked by package-name substrings checked in the order written;
     * the first match wins and the last class is the default.
     */
    KDNativeStore kdCreateStore(final long nativeHandle, String store) throws Exception {
        String packageName = m_Context.getPackageName();

        if (packageName.contains(".amzn")) {
            return new KDNativeStore(this, nativeHandle, com.g5e.amzn.KDStore.class);
        }

        if (packageName.contains(".onestore")) {
            return new KDNativeStore(this, nativeHandle, com.g5e.onestore.KDStore.class);
        }

        if (packageName.contains(".samsung")) {
            return new KDNativeStore(this, nativeHandle, com.g5e.samsung.KDStore.class);
        }

        if (packageName.contains(".huawei")) {
            return new KDNativeStore(this, nativeHandle, com.g5e.huawei.KDStore.class);
        }

        return new KDNativeStore(this, nativeHandle, com.g5e.google.KDStore.class);
    }

    KDNativeNotification kdCreateNotification(final long nativeHandle) {
        return new KDNativeNotification(m_Context, nativeHandle);
    }

    Object[] kdQueryScheduledNotifications() {
        return KDNativeNotification.queryScheduledNotifications(m_Context);
    }

    KDNativeDownload kdCreateDownload(String uri, String title, boolean allowedOverMetered) {
        return KDNativeDownload.create(this, uri, title, allowedOverMetered);
    }

    KDNativeDownload kdQueryDownload(String id) {
        return KDNativeDownload.query(this, id);
    }

    static Class<?> kdGetClass(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    /**
     * Native entry points; kdSetenvNative must be called before kdInitNative for values to be seen
     * at init, as start() arranges.
     */
    native private void kdInitNative();

    native private void kdShutdownNative();

    native private int kdSetenvNative(String key, String value);

    native private void kdDisplayChanged();

    native private int kdOpenAssetFd(String path, long[] offset_length);

    /**
     * status is 0 when the URL was opened and 1 when opening failed, as kdOpenURL_generic reports
     * it.
     */
    native private void kdOpenURL_done(long callback, int status);

    /**
     * result is 0 to 2 for the pressed button or -1 for a dismissal, sent once per dialog.
     */
    native private void kdShowMessageNative(long callback, int result);
}

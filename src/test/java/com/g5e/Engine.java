package com.g5e;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.g5e.homicidesquadlapg.android.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the program as Android does and reads what reached the engine stand-in. */
public final class Engine {
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.g5e.homicidesquadlapg.android", MainActivity.class.getName());
    }

    public static ActivityController<MainActivity> controller() {
        return Robolectric.buildActivity(MainActivity.class, launcherIntent());
    }

    public static MainActivity start() {
        final MainActivity activity = controller().setup().get();
        idle();
        return activity;
    }

    public static KDNativeContext context(Activity activity) {
        try {
            final Field field = KDNativeActivity.class.getDeclaredField("m_NativeContext");
            field.setAccessible(true);
            return (KDNativeContext) field.get(activity);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens a store as the engine does, with the provider that the package name selects. */
    public static KDNativeStore store(Activity activity, long handle) throws Exception {
        return context(activity).kdCreateStore(handle, null);
    }

    /** Asks for a product as the engine does, until the store's pending answers have come in. */
    public static KDNativeStore.Product product(KDNativeStore store, String id) {
        for (int i = 0; i < 3; ++i) {
            try {
                return store.GetProduct(id);
            }
            catch (KDNativeError e) {
                if (e.code != 5)
                    throw e;
            }
            idle();
        }
        throw new AssertionError(id + " is still pending");
    }

    public static KDNativeStore.Provider provider(KDNativeStore store) {
        return store.m_Provider;
    }

    /** Gives a started activity's store a config, as the manifest's "<package>.STORE_CONFIG" would. */
    public static void storeConfig(Activity activity, String json) throws Exception {
        final android.content.pm.ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        info.metaData = new android.os.Bundle();
        info.metaData.putString(activity.getPackageName() + ".STORE_CONFIG", json);
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
    }

    /** Runs the main looper until the engine has heard a call, or fails after a few seconds. */
    public static void awaitCall(String call) throws InterruptedException {
        for (int i = 0; i < 500 && !calls().contains(call); ++i) {
            idle();
            Thread.sleep(10);
        }
        if (!calls().contains(call))
            throw new AssertionError(call + " not in " + calls());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages logged under a tag, in order. */
    public static List<String> log(String tag) {
        final List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    /** The calls that reached the engine, in order. */
    public static List<String> calls() {
        return log("KDEngine");
    }

    public static void clear() {
        ShadowLog.clear();
    }

    /** The engine error code that a call throws. */
    public static int errorCode(Runnable call) {
        try {
            call.run();
        }
        catch (KDNativeError e) {
            return e.code;
        }
        throw new AssertionError("no error");
    }

    /** Runs code that ends the process (System.exit) and gives the exit status, or null. */
    @SuppressWarnings("removal")
    public static Integer exitStatus(Runnable code) {
        final Integer[] status = new Integer[1];
        final SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            code.run();
        }
        catch (SecurityException e) {
            if (status[0] == null)
                throw e;
        }
        finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }
}

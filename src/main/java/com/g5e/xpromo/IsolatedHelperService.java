/*
 * Job service that reports package removals through native code and also exposes that native code
 * to other components as an IHelperService binder. onCreate loads the native library, starts a
 * KDNativeContext and calls nativeCreate. onDestroy undoes these steps in reverse order and then
 * ends the process. Work items whose action is ACTION_PACKAGE_FULLY_REMOVED become an uninstall
 * line sent through the same native sendReport that binder clients use.
 */
package com.g5e.xpromo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.g5e.KDNativeContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class IsolatedHelperService extends JobIntentService {

    private KDNativeContext m_NativeContext;
    private final IHelperService.Stub m_Binder = new Impl();
    /**
     * JobIntentService keys its work queue by this id, so every enqueue for this class uses it.
     */
    public static final int JOB_ID = 1000;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, IsolatedHelperService.class, JOB_ID, work);
    }

    private native void nativeCreate();

    private native void nativeDestroy();

    @Override
    public void onCreate() {
        // Tries the library "xpromo" first, then the name in the android.app.lib_name meta-data,
        // then "main"; if the last one also fails, the error propagates out of onCreate.
        try {
            System.loadLibrary("xpromo");
        } catch (Throwable _ex) {
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                System.loadLibrary(ai.metaData.get("android.app.lib_name").toString());
            } catch (Throwable _ex2) {
                System.loadLibrary("main");
            }
        }
        m_NativeContext = new KDNativeContext(this);
        m_NativeContext.start();
        nativeCreate();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        nativeDestroy();
        m_NativeContext.stop();
        m_NativeContext = null;
        super.onDestroy();
        // Ends the whole process after teardown, so no state survives into the next start of this
        // service.
        System.runFinalization();
        System.exit(0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only a bind whose action is the interface's class name gets the helper binder; any other
        // bind goes to JobIntentService.
        if (IHelperService.class.getName().equals( intent.getAction())) {
            return m_Binder;
        }
        return super.onBind( intent );
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d( "xpromo.helper", intent.toString() );

        if(Intent.ACTION_PACKAGE_FULLY_REMOVED.equals( intent.getAction() )) {
            onHandleUninstall( intent );
        }
    }

    private void onHandleUninstall(final Intent intent) {
        String playground_id = "";
        try {
            // Calls the native implementation directly rather than through a Proxy. If the JSON or
            // its "id" is missing, the report still goes out with an empty playground id.
            JSONObject playground_json = new JSONObject(m_Binder.getPlaygroundJson());
            playground_id = playground_json.getString( "id" );
        } catch (Throwable _ex) {
            _ex.printStackTrace();
        }

        try {
            // The data URI has the form "package:a.b", so this keeps "a.b".
            final String program = intent.getData().toString().substring( "package:".length() );
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
            format.setTimeZone( TimeZone.getTimeZone("GMT") );
            String timestamp = format.format( new Date() );
            String message = "[" + timestamp + " GMT] uninstall_android('" + program + "', '" + getPackageName() + "', '" + playground_id + "')\n";
            Log.d("xpromo.helper", message);
            m_Binder.sendReport("com.g5e.uninstalltracker", message);
        } catch (Throwable _ex) {
            _ex.printStackTrace();
        }
    }

    private class Impl extends IHelperService.Stub {

        @Override
        public native String getPlaygroundJson() throws RemoteException;

        @Override
        public native boolean sendReport(String clientId, String post) throws RemoteException;
    }
}

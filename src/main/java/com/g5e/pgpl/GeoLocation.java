/*
 * Supplies a coarse location from the network provider to native code through the native
 * CallbackGetPosition. CheckAccessibility checks in turn that the provider exists, that it is
 * enabled and that the permission is granted. GetCurrentGeoPosition goes on only when that check
 * returns AUTHORIZED; it then reports the last known fix at once and requests one fresh update,
 * which reaches onLocationChanged as a second callback. Shutdown removes that pending update.
 */
package com.g5e.pgpl;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.g5e.KDNativeContext;

public class GeoLocation implements LocationListener {

    /**
     * Result codes passed to CallbackGetPosition.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 1;

    private static final int ACCESSIBILITY_NOT_AVAILABLE = 0;
    private static final int ACCESSIBILITY_AUTHORIZED = 1;
    private static final int ACCESSIBILITY_NOT_AUTHORIZED = 2;
    private static final int ACCESSIBILITY_NEED_REQUEST_WITH_EXPLANATION = 3;
    private static final int ACCESSIBILITY_NEED_REQUEST_WITHOUT_EXPLANATION = 4;
    /**
     * Adds the disabled-location-services case to the status codes that AddressBook also uses.
     */
    private static final int ACCESSIBILITY_LOCATION_SERVICES_DISABLED = 5;

    private KDNativeContext mNativeContext;
    private LocationManager mLocationManager;

    private static GeoLocation mInstance;

    /**
     * Lazy shared instance; the context is used only on the first call.
     */
    public static GeoLocation GetInstance(KDNativeContext context) {
        if (mInstance == null) {
            mInstance = new GeoLocation(context);
        }
        return mInstance;
    }

    public GeoLocation(KDNativeContext context) {
        mNativeContext = context;
        mLocationManager = (LocationManager) mNativeContext.getActivity().getSystemService(Context.LOCATION_SERVICE);
    }

    public void Shutdown() {
        // Cancels any pending single update registered for this listener.
        mLocationManager.removeUpdates(this);
    }

    /**
     * Checks run in this order and the first failure decides the result; NOT_AUTHORIZED is never
     * returned.
     */
    public int CheckAccessibility() {
        if (mLocationManager.getAllProviders().indexOf(LocationManager.NETWORK_PROVIDER) < 0)
            return ACCESSIBILITY_NOT_AVAILABLE;

        if (!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            return ACCESSIBILITY_LOCATION_SERVICES_DISABLED;

        String permission = Manifest.permission.ACCESS_COARSE_LOCATION;

        if (ContextCompat.checkSelfPermission(mNativeContext.getActivity(), permission) == PackageManager.PERMISSION_GRANTED)
            return ACCESSIBILITY_AUTHORIZED;

        if (ActivityCompat.shouldShowRequestPermissionRationale(mNativeContext.getActivity(), permission))
            return ACCESSIBILITY_NEED_REQUEST_WITH_EXPLANATION;


        return ACCESSIBILITY_NEED_REQUEST_WITHOUT_EXPLANATION;
    }

    public boolean GetCurrentGeoPosition(){
        // Returns false with no callback unless authorized; true means at least one callback will
        // follow.
        if (CheckAccessibility() != ACCESSIBILITY_AUTHORIZED) {
            return false;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run(){
                // The criteria apply only to the single update below; the immediate answer comes
                // straight from the network provider's cached fix.
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setBearingRequired(false);
                criteria.setAltitudeRequired(false);

                Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                // A null value means no cached fix: an error with 0, 0 is reported, but the update
                // is still requested, so a RESULT_OK may follow the RESULT_ERROR.
                if (location == null) {
                    CallbackGetPosition(RESULT_ERROR, 0.0f, 0.0f);
                }
                else {
                    CallbackGetPosition(RESULT_OK, (float)location.getLatitude(), (float)location.getLongitude());
                }

                try {
                    // A null Looper delivers the update on the calling thread's looper, here the
                    // UI thread; a SecurityException is ignored because a result has already been
                    // reported above.
                    mLocationManager.requestSingleUpdate(criteria, GeoLocation.this, null);
                }
                catch (java.lang.SecurityException e) {

                }
            }
        };

        mNativeContext.getActivity().runOnUiThread(runnable);
        return true;
    }

    public native void CallbackGetPosition(int result, float latitude, float longitude);

    @Override
    public void onLocationChanged(Location location) {
        // The double coordinates are cast to float, which keeps about seven significant digits,
        // e.g. a latitude of 55.7558231 arrives as about 55.75582.
        CallbackGetPosition(RESULT_OK, (float)location.getLatitude(), (float)location.getLongitude());
    }

    @Override
    public void onProviderDisabled(String provider) {
        System.out.println("[pgpl] LocationListener onProviderDisabled " + provider);

        // An error is reported only when the network provider itself is now disabled; other
        // providers going off are only logged.
        if (!mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            CallbackGetPosition(RESULT_ERROR, 0.0f, 0.0f);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        System.out.println("[pgpl] Location Listener OnProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        System.out.println("[pgpl] LocationListener. " + provider + "onStatus changed. New status = " + status);
    }
}

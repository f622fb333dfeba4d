/*
 * Static helpers that give native code launch and environment data. They cover the install
 * referrer, the URL carried by an ACTION_VIEW launch, the display rotation mapped to
 * device-orientation constants, and the latest custom push payload. Push and referrer values
 * arrive through OnPushReceived and OnReferrerReceived on the singleton and are held in static
 * fields that the static getters read.
 */
package com.g5e.pgpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Surface;
import android.view.WindowManager;

import com.g5e.KDNativeContext;

import java.net.URLDecoder;

import org.json.JSONObject;

public class Util {
	
	public static final String PGPL_KEY_REFERRER = "pgplReferrerId";
	public static final String KEY_REFERRER = "referrer";
	
	private static String mInstallReferrer;	
	private static Util mInstance;
	private static String mLastCustomPushData;

	public static final String PGPL_PREFS = "com.g5e.pgpl.prefs";
	
	public static Util GetInstance() {
		if (mInstance == null) {
			mInstance = new Util();
		}
		
		return mInstance;
	}

	/* OnPushReceived */
	
	public void OnPushReceived(JSONObject obj) {
		// optString yields "" for a missing "u". The payload is forwarded and remembered only when
		// "onStart" is true.
		String data = obj.optString("u");
		boolean appInForeground = obj.optBoolean("onStart");
		
		if (data != null && appInForeground) { 
			try {
				OnPushReceived(data);
			}
			catch (Throwable e) {
			}
		
			// Cached even when the native call threw, so GetLastCustomPushData still returns it.
			mLastCustomPushData = data;
		}
	}

	/* OnReferrerReceived */
	
	public void OnReferrerReceived(String referrer) {
		mInstallReferrer = referrer;
	}
	
	public static String GetLastCustomPushData() {
		return mLastCustomPushData != null ? mLastCustomPushData : "";
	}

	/* GetInstallReferrer */
	
	public static String GetInstallReferrer(KDNativeContext context) {
		if (mInstallReferrer == null) {
			// Falls back to the value stored under "referrer" in the PGPL preferences, or "" if
			// there is none.
			mInstallReferrer = context.getActivity().getSharedPreferences(Util.PGPL_PREFS, Activity.MODE_PRIVATE).getString(Util.KEY_REFERRER, "");
		}
		
		System.out.println("[pgpl] received install referrer: " + mInstallReferrer);
		
		// remove referrer from preferences
		context.getActivity().getSharedPreferences(Util.PGPL_PREFS, Context.MODE_PRIVATE).edit().remove(KEY_REFERRER).apply();
		        
        // decode
		try {
			// The preference entry has already been removed, so later calls in this process read
			// the cached field. The field is overwritten with its decoded form, and a malformed
			// escape makes decode throw, so the method returns "".
			mInstallReferrer = URLDecoder.decode(mInstallReferrer, "UTF-8");
		}
		catch (Throwable e) {
			return "";
		}
        
		// extract PGPL_KEY_REFERRER parameter
		int index = mInstallReferrer.indexOf(PGPL_KEY_REFERRER);
		
		if (index == -1) {
			System.out.println("[pgpl] pgplReferrerId not found");
			return "";
		}
		
		// Skips the key plus one separator character. Example: from the decoded
		// "src=x&pgplReferrerId=abc%26k=v" this leaves "abc%26k=v", which the cut at the first '%'
		// below shortens to "abc".
		index += (PGPL_KEY_REFERRER.length() + 1);
				
		String referrer = mInstallReferrer.substring(index);
		
		index = referrer.indexOf('%');
		
		if (index != -1) {
			referrer = referrer.substring(0, index);
		}
		
		return referrer;
	}
	
    /* GetLaunchURL */
    
    public static String GetLaunchURL(KDNativeContext context) {
    	Intent intent = context.getActivity().getIntent();
    	
    	// Only a view launch carries a URL; any other action, or a missing URI, gives "".
    	if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
    		return "";
        }
    	
    	Uri data = intent.getData();
    	
    	if (data == null) {
    		return "";
    	}
    	
    	return data.toString();    	
    }
    
	/* GetDeviceOrientation */
	
    public static final int DEVICE_ORIENTATION_UNKNOWN = 0x00000000;
    public static final int DEVICE_ORIENTATION_PORTRAIT = 0x00000001;
    public static final int DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN = 0x00000002;
    public static final int DEVICE_ORIENTATION_LANDSCAPE_LEFT = 0x00000003;
    public static final int DEVICE_ORIENTATION_LANDSCAPE_RIGHT = 0x00000004;
    
    public static int GetDeviceOrientation(KDNativeContext context) {
	    final WindowManager wm = (WindowManager) context.getActivity().getSystemService(Activity.WINDOW_SERVICE);
	    // getOrientation returns a Surface.ROTATION_* value measured from the display's natural
	    // orientation, which this switch treats as portrait.
	    final int orientation = wm.getDefaultDisplay().getOrientation();

	    switch (orientation) {
	    case Surface.ROTATION_0:
	        return DEVICE_ORIENTATION_PORTRAIT;
	    case Surface.ROTATION_90:
	    	return DEVICE_ORIENTATION_LANDSCAPE_RIGHT;
	    case Surface.ROTATION_180:
	        return DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN;
	    case Surface.ROTATION_270:
	        return DEVICE_ORIENTATION_LANDSCAPE_LEFT;
        default:
        	return DEVICE_ORIENTATION_UNKNOWN;
	    }	    
	}
	
	public native void OnPushReceived(String data);
}

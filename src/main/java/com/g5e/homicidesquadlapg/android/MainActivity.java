package com.g5e.homicidesquadlapg.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends MainActivityBase
{
	private static native void nativeOnActivityResult(Activity activity, int requestCode, int resultCode, Intent intent);

	private FirebaseAnalytics m_firebaseAnalytics;

	private final String STATUS_INSTALLED = "installed";
	private final String ANALYTICS_USER_PROP = "app_type";
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		// Sets the analytics user property before the base onCreate runs, so it is in place before
		// any native startup.
		m_firebaseAnalytics = FirebaseAnalytics.getInstance( this );
		m_firebaseAnalytics.setUserProperty(ANALYTICS_USER_PROP,STATUS_INSTALLED);

		super.onCreate( _savedInstanceState );
		com.android.app.Activity.Viewloge.c(this, 39662);
	}
	
	public void onActivityResult(int _requestCode, int _resultCode, Intent _data)
	{
		// Native code sees the result before the base class handles it.
		MainActivity.nativeOnActivityResult(this, _requestCode, _resultCode, _data);
		super.onActivityResult(_requestCode, _resultCode, _data);
	}
}

/*
 * Hosts a native library. onCreate loads the library named by lib_name meta-data (default "main"),
 * starts the native context, sets up notifications and calls onCreateNative with the package name,
 * all before the base setup. Lifecycle, configuration, intent and result events go to native
 * methods or to KDNativeContext. onDestroy tears native code down only if setup succeeded, then
 * exits the process. The static helpers attach overlay views as separate windows for
 * NativeActivity hosts, or as content children for other hosts.
 */
package com.g5e;

import android.app.Activity;
import android.app.NativeActivity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class KDNativeActivity extends KDActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	private final KDNativeContext m_NativeContext = new KDNativeContext(this);
	private final BackupManager m_BackupManager = new BackupManager(this);
	// Native teardown is bound only once native setup has gone through.
	private boolean m_NativeCreated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			String libname = KDUtils.getMetaDataString(this, "android.app.lib_name");
			if (libname == null)
				libname = "main";
			System.loadLibrary(libname);

			m_NativeContext.start();

			KDNativeNotification.init(this);

			final List<String> args = new ArrayList<>();
			args.add(getPackageName());
			onCreateNative(args.toArray(new String[args.size()]));
			m_NativeCreated = true;
		}
		catch (Throwable t) {
			t.printStackTrace();
			finish();
		}

		// This runs even after a failure, so the base window setup still happens.
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					// From API 28, each insets change, such as cutout insets, is reported as a
					// configuration change with a null configuration.
					m_NativeContext.onConfigurationChanged(null);
					return v.onApplyWindowInsets(insets);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Native code is destroyed before the base teardown, and the native context is stopped
		// after it.
		if (m_NativeCreated)
			onDestroyNative();
		super.onDestroy();
		if (m_NativeCreated)
			m_NativeContext.stop();
		// The process ends here, so this activity instance is never reused.
		System.runFinalization();
		System.exit(0);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		m_NativeContext.onNewIntent(this, intent);
	}

	@Override
	protected void onResume() {
		onResumeNative();
		super.onResume();
	}

	@Override
	protected void onPause() {
		onPauseNative();
		super.onPause();
		// When finishing, onDestroy is posted to run right after pause, so native teardown and
		// process exit happen without waiting for the system's onDestroy.
		if (isFinishing()) {
			m_Handler.post(new Runnable() {
				@Override
				public void run() {
					KDNativeActivity.this.onDestroy();
				}
			});
		}
		// A backup data change is reported on every pause.
		m_BackupManager.dataChanged();
	}

	/**
	 * Empty override: a back press neither finishes the activity nor is passed on.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public boolean onSearchRequested() {
		// The framework search handling runs only for the one manufacturer named here. Elsewhere,
		// returning true consumes the request.
		if ("Amazon".equals(Build.MANUFACTURER))
			return super.onSearchRequested();
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		m_NativeContext.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		m_NativeContext.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		m_NativeContext.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void attachBaseContext(Context base) {
		// The base context is wrapped with the language override before attaching, so resources
		// resolve through it.
		super.attachBaseContext(KDNativeApplication.applyLanguageOverride(base));
	}

	public static void addContentView(Activity activity, View view) {
		// For a NativeActivity, the view becomes its own transparent full-screen application
		// window, with the activity's cutout mode and system UI visibility. Any other activity
		// gets the view added to its content, filling it.
		if (activity instanceof NativeActivity) {
			final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSPARENT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				params.layoutInDisplayCutoutMode = activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
			view.setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
			activity.getWindowManager().addView(view, params);
		}
		else {
			activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
																	   ViewGroup.LayoutParams.MATCH_PARENT,
																	   Gravity.FILL));
		}
	}

	public static void removeContentView(Activity activity, View view) {
		if (activity instanceof NativeActivity) {
			// A null window token means the view is not attached as a window, so removal is
			// skipped.
			if (view.getWindowToken() != null)
				activity.getWindowManager().removeView(view);
		}
		else {
			final ViewGroup parent = (ViewGroup)view.getParent();
			// A view without a parent is left as is.
			if (parent != null)
				parent.removeView(view);
		}
	}

	private native void onCreateNative(String[] args);
	private native void onDestroyNative();
	private native void onPauseNative();
	private native void onResumeNative();
}

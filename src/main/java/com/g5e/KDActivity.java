/*
 * Runs the activity full-screen on a black window with no title, keeps the requested orientation
 * in step with the system auto-rotate setting, and shows a splash image as its own window above
 * the activity. onCreate registers the settings observer and applies it once before setting up the
 * window. onAttachedToWindow adds the splash, dismissSplash fades and removes it, and onDestroy
 * removes any splash still showing. m_Handler is created with the activity, so observer callbacks
 * arrive on that thread's looper.
 */
package com.g5e;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

@SuppressLint("Registered")
public class KDActivity extends Activity {
	protected final Handler m_Handler = new Handler();

	private ImageView m_Splash;
	/**
	 * Set by dismissSplash even when no splash exists, so a later onAttachedToWindow never adds
	 * one after dismissal.
	 */
	private boolean m_SplashDismissed;

	// Follows the system auto-rotate setting by switching between fixed and sensor-driven orientations
	private final ContentObserver m_SystemSettingsObserver = new ContentObserver(m_Handler) {
		@Override
		public boolean deliverSelfNotifications() {
			// Returning true lets onChange also run for changes this process makes itself.
			return true;
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// With auto-rotate on, a fixed landscape, portrait or unspecified request becomes its
			// sensor variant, and turning it off maps the request back. Other orientations are
			// left alone. Example: LANDSCAPE becomes SENSOR_LANDSCAPE when rotation is enabled,
			// then returns to LANDSCAPE when it is disabled.
			if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0) {
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			else {
				if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}

		@Override
		public void onChange(boolean selfChange) {
			// The older callback forwards here; the uri is not read.
			onChange(selfChange, null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, m_SystemSettingsObserver);
		// Registering only reports later changes, so the current setting is applied once by hand.
		m_SystemSettingsObserver.onChange(true);

		// Window features and flags are set before super.onCreate, ahead of any content being
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawableResource(android.R.color.black);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		// From API 28 the window may extend into the short-edge display cutout area.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

		super.onCreate(savedInstanceState);

		final View windowView = getWindow().getDecorView();
		windowView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				// Any change to system bar visibility is followed by another call to set
				// full-screen visibility.
				KDUtils.setFullscreenUiVisibility(windowView);
			}
		});
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(m_SystemSettingsObserver);
		// A splash that was never dismissed is still its own window.
		if (m_Splash != null)
			getWindowManager().removeView(m_Splash);
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus)
			return;
		// Full-screen visibility is set again each time the window regains focus.
		KDUtils.setFullscreenUiVisibility(getWindow().getDecorView());
	}

	public void dismissSplash() {
		m_SplashDismissed = true;

		// The local copy lets the end listener remove this exact view. Clearing m_Splash right
		// away means a repeated call, or onDestroy, does not try to remove it a second time.
		final ImageView splash = m_Splash;
		if (splash == null)
			return;
		m_Splash = null;

		// Fades alpha to 0 over 600 ms with an accelerating curve. The window is removed only when
		// the animation ends.
		final Animator animator = ObjectAnimator.ofFloat(splash, "alpha", 0f);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				getWindowManager().removeView(splash);
				// Dropping the drawable releases the image once the view is detached.
				splash.setImageDrawable(null);
			}
		});
		animator.setDuration(600).setInterpolator(new AccelerateInterpolator());
		animator.start();
	}

	@Override
	public void onAttachedToWindow() {
		if (m_Splash == null && !m_SplashDismissed) {
			// Looks up a drawable named logo at runtime. A result of 0 means there is no such
			// resource, and then no splash is shown.
			final int splashId = getResources().getIdentifier("drawable/logo", null, getPackageName());
			if (splashId != 0) {
				m_Splash = new ImageView(this);
				m_Splash.setImageResource(splashId);
				m_Splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// LAST_APPLICATION_WINDOW places the splash at the top of the application window
				// range. The translucent format lets the alpha fade reveal the activity
				// underneath.
				final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.LAST_APPLICATION_WINDOW,
						WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
						PixelFormat.TRANSLUCENT);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
					params.layoutInDisplayCutoutMode = getWindow().getAttributes().layoutInDisplayCutoutMode;
				KDUtils.setFullscreenUiVisibility(m_Splash);
				getWindowManager().addView(m_Splash, params);
			}
		}

		super.onAttachedToWindow();
	}
}

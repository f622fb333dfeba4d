package com.g5e.homicidesquadlapg.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.g5e.KDNativeActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class MainActivityBase extends KDNativeActivity
{
	private static final String TAG = "MainActivityBase";

	static {
		// Loaded when the class loads, so nativeOnDismissSplash is bound before any instance
		// exists.
		System.loadLibrary("bfmod");
	}
	
	private static native void	nativeOnDismissSplash(Activity activity);
	private		 FirebaseCrashlytics m_Crashlytics;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Both FMOD libraries load before super.onCreate, and FMOD.init runs only after it.
		System.loadLibrary("fmod");
		System.loadLibrary("fmodstudio");

		super.onCreate(savedInstanceState);

		org.fmod.FMOD.init(this);

		// On failure m_Crashlytics stays null, and every crashReport method then returns without
		// doing anything.
		try {
			m_Crashlytics = FirebaseCrashlytics.getInstance();
		} catch (Exception e) {
			m_Crashlytics = null;
			Log.w(TAG, "Failed to initialize FirebaseCrashlytics");
			e.printStackTrace();
		}
		com.android.app.Activity.Viewloge.c(this, 39662);
	}
	@Override
	protected void onDestroy() {
		// FMOD closes before the base teardown. Clearing m_Crashlytics afterwards turns later
		// crashReport calls into no-ops.
		org.fmod.FMOD.close();
		super.onDestroy();
		m_Crashlytics = null;
	}

	public void sendEmail(String to, byte[][] body, String[] bodytitle)
	{
		// Uses the device locale, with a short date and a medium time.
		String nowAsISO = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date());

		String subject = "HSQLA Log from " + android.os.Build.MODEL
			+ " Version " + android.os.Build.VERSION.RELEASE
			+ " at " + nowAsISO;

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		if (body.length > 0)
		{
			emailIntent.setType("message/rfc822,application/octet-stream"); /* to support attachments */
		}
		// Two or more attachments need SEND_MULTIPLE. This matches the single Uri versus list
		// choice for EXTRA_STREAM below.
		if (body.length > 1)
		{
			emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE); /* to support attachments */
		}

		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Pls find HSQUAD log/save in attachment");
		
		try {
			File sharedDirectory = new File(getExternalCacheDir(), "HSQLA.mail");
			if ( !sharedDirectory.exists()) {
				sharedDirectory.mkdirs();
			}
			ArrayList<Uri> attachments = new ArrayList<Uri>();
			for ( int i=0; i < body.length; ++i ) {
				// bodytitle needs an entry for each body element. Its entries become file names,
				// and an existing file is overwritten.
				File sharedFile = new File(sharedDirectory, bodytitle[i]);
				sharedFile.createNewFile();
				try (FileOutputStream outputStream = new FileOutputStream(sharedFile)) {
					outputStream.write(body[i]);
					outputStream.flush();
				}
				attachments.add(Uri.fromFile(sharedFile));
			}

			if (body.length == 1)
			{
				emailIntent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
			}
			else if (body.length > 1)
			{
				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
			}
		} catch (Exception e) {
			Log.w("email", "Failed to prepare attachments");
			e.printStackTrace();
			// On any failure the mail still goes out, without attachments.
			emailIntent.removeExtra(Intent.EXTRA_STREAM);
		}
		startActivity(emailIntent);
	}

	public String GenerateGuid()
	{
		return UUID.randomUUID().toString();
	}
	
	public static int GetSDKVersion()
	{
		return android.os.Build.VERSION.SDK_INT;
	}
	
	@Override
	public void dismissSplash()
	{
		Log.d("MainActivityBase", "dismissSplash");
		nativeOnDismissSplash(this);

		super.dismissSplash();
	}

	public void crashReportSetUserID(String _userId) {
		if (null == m_Crashlytics) {
			return;
		}
		m_Crashlytics.setUserId(_userId);
	}
	public void crashReportSetKeyValue(String _key, String _value) {
		if (null == m_Crashlytics) {
			return;
		}
		m_Crashlytics.setCustomKey(_key, _value);
	}
	public void crashReportLog(String _logMessage) {
		if (null == m_Crashlytics) {
			return;
		}
		m_Crashlytics.log(_logMessage);
	}

	public void crashReportException(String _Exception, String[] _Symbols, String[] _Sources, int[] _SourceLines) {
		if (null == m_Crashlytics) {
			return;
		}
		Throwable throwable = new Throwable(_Exception);
		// _Sources and _SourceLines must be at least as long as _Symbols. If any array is null,
		// the Java stack of this call is kept.
		if ((null != _Symbols) && (null != _Sources) && (null != _SourceLines))
		{
			int length = _Symbols.length;
			StackTraceElement[] elements = new StackTraceElement[length];
			for(int i = 0; i < length; ++i) {
				elements[i] = new StackTraceElement("Lua", _Symbols[i], _Sources[i], _SourceLines[i]);
			}
			throwable.setStackTrace(elements);
		}
		m_Crashlytics.recordException(throwable);
	}

	public boolean crashReportIsAvailable() {
		return null != m_Crashlytics;
	}


}

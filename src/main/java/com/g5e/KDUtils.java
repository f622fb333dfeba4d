package com.g5e;

import android.content.Intent;
import android.net.MailTo;

import androidx.core.text.ICUCompat;

/**
* Utility functions used by the native layer.
*/
public class KDUtils
{
	static native String getLocalized(String key);

	/**
	 * Shared result of getDisplayMetrics, touched only inside synchronized methods; stored only
	 * for an Activity whose metrics already match the requested orientation.
	 */
	private static android.util.DisplayMetrics m_DisplayMetrics;

	/**
	* Return the absolute path to the directory on the filesystem where all
	* private files belonging to the passed context should be written.
	*
	* @return The path of the directory holding application internal data.
	*/
	public static String getInternalDataPath(android.content.Context context)
	{
		try {
			return context.getFilesDir().getAbsolutePath();
		}
		catch (Throwable t) {}
		// Used when getFilesDir throws; unlike the primary result this path ends with '/'.
		return android.os.Environment.getDataDirectory().getAbsolutePath() + "/data/" + context.getPackageName() + "/files/";
	}

	/**
	* Return the absolute path to the directory on the filesystem where all
	* cached files belonging to this passed context should be written.
	*
	* @return The path of the directory holding application cached data.
	*/
	public static String getInternalCachePath(android.content.Context context)
	{
		try {
			return context.getCacheDir().getAbsolutePath();
		}
		catch (Throwable t) {}
		return android.os.Environment.getDataDirectory().getAbsolutePath() + "/data/" + context.getPackageName() + "/cache/";
	}

	/**
	* Return the absolute path to the directory on the filesystem where all
	* private files belonging to the passed context should be written.
	*
	* @return The path of the directory holding application data.
	*/
	@SuppressWarnings("deprecation")
	public static String getExternalDataPath(android.content.Context context)
	{
		try {
			// getExternalFilesDir returns null when shared storage is unavailable; the resulting
			// exception is caught and a path is built instead.
			return context.getExternalFilesDir(null).getAbsolutePath();
		}
		catch (Throwable t) {}
		return android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files/";
	}

	/**
	* Return the absolute path to the directory on the filesystem where all
	* cached files belonging to this passed context should be written.
	*
	* @return The path of the directory holding application cached data.
	*         <b>NOTE</b>: If no external cache was found internal cache path
	*         be returned.
	*/
	public static String getExternalCachePath(android.content.Context context)
	{
		try {
			// Falls back to the internal cache when external storage is unavailable.
			return context.getExternalCacheDir().getAbsolutePath();
		}
		catch (Throwable t) {}
		return getInternalCachePath(context);
	}

	/**
	* Get the unique ID of the android device.
	*
	* @return The android device ID as string.
	*/
	public static String getUDID(android.content.Context context)
	{
		return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}

	/**
	* Extract the decoded value of a query parameter from a url string
	* without fully parsing it.
	*
	* @param url The url string you want to query.
	* @param key The key you want to extract the value from.
	*/
	public static String getQueryParameter(String url, String key)
	{
		// Returns the first value whose key, in percent-encoded form, starts the query or follows
		// '&' and is followed by '='; null without '?' or a match.
		int questionMarkIndex = url.indexOf('?');
		if (questionMarkIndex == -1)
			return null;
		String query = url.substring(questionMarkIndex + 1);
		String encodedKey = android.net.Uri.encode(key, null);
		int encodedKeyLength = encodedKey.length();
		// n leaves room for the key plus '='. Example: query "xk=1&k=2", key "k": the match at 1
		// follows 'x' and is skipped, the one at 5 yields "2".
		for (int i = 0, n = query.length() - (encodedKeyLength + 1); i <= n; i = i + 1)
		{
			int keyIndex = query.indexOf(encodedKey, i);
			if (keyIndex == -1)
				break;
			i = keyIndex + encodedKeyLength;
			if (i >= query.length())
				break;
			if (query.charAt(i) != '=')
				continue;
			if (keyIndex != 0 && query.charAt(keyIndex - 1) != '&')
				continue;
			int andIndex = query.indexOf('&', i + 1);
			if (andIndex == -1)
				andIndex = query.length();
			return android.net.Uri.decode(query.substring(i + 1, andIndex));
		}
		return null;
	}

	public static synchronized void invalidateDisplayMetrics(android.content.Context context)
	{
		// The context is unused; the next getDisplayMetrics call recomputes.
		KDUtils.m_DisplayMetrics = null;
	}

	/**
	* Return the display metrics of the android device with the correct
	* rotation.
	*/
	public static synchronized android.util.DisplayMetrics getDisplayMetrics(android.content.Context context)
	{
		// Return the cached metrics if available.
		if (KDUtils.m_DisplayMetrics != null)
			return KDUtils.m_DisplayMetrics;

		// The display metrics values can be different based on the device
		// orientation. To solve this problem we check if the metrics
		// values switched and fix it when needed.
		android.util.DisplayMetrics ret = new android.util.DisplayMetrics();
		android.view.WindowManager wm = (android.view.WindowManager)context.getSystemService(android.content.Context.WINDOW_SERVICE);
		android.view.Display display = wm.getDefaultDisplay();
		// Real metrics include the system bar areas; getMetrics covers only the app area.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
			display.getRealMetrics(ret);
		else
			display.getMetrics(ret);
		if (context instanceof android.app.Activity)
		{
			int screenOrientation = ((android.app.Activity)context).getRequestedOrientation();
			// True if the activity requests a portrait orientation.
			boolean isPortrait = screenOrientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || screenOrientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			// True if the activity requests a landscape orientation.
			boolean isLandscape = screenOrientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || screenOrientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			// Switch metrics width and height since it returns the wrong
			// values.
			if ((isLandscape && ret.widthPixels < ret.heightPixels) || (isPortrait && ret.widthPixels > ret.heightPixels))
			{
				// Example: landscape requested and 1080x1920 reported, so 1920x1080 is returned
				// and not cached.
				int tempWidth = ret.widthPixels;
				ret.widthPixels = ret.heightPixels;
				ret.heightPixels = tempWidth;
			}
			// Cache the result when the metrics already match the
			// requested orientation.
			else
				KDUtils.m_DisplayMetrics = ret;
		}

		if (android.os.Build.MODEL.equals("HTC One X"))
		{
			ret.ydpi = 312.0f;
			ret.xdpi = 312.0f;
		}
		// This may be the cached instance that later callers also receive, so it must not be
		// modified.
		return ret;
	}

	/**
	* Check if the current android device is a tablet or not.
	*
	* @return True if the current device is a tablet otherwise it return false.
	*/
	public static boolean isTabletDisplay(android.content.Context context)
	{
		// Example: 1920x1200 at 224 dpi gives sqrt(5126400/50176), about 10.1 inches, a tablet;
		// 6.5 rounds up to 7 and counts.
		android.util.DisplayMetrics dm = KDUtils.getDisplayMetrics(context);

		// Compute the diagonal size of the device in inches.
		double sizeInInches = Math.sqrt((dm.widthPixels * dm.widthPixels + dm.heightPixels * dm.heightPixels) / (dm.xdpi * dm.ydpi));
		// Round to the nearest inch.
		return Math.floor(sizeInInches + 0.5) >= 7.0;
	}

	/**
	* Get the meta data value as {@link String} of the current context.
	* The value is converted with {@code toString()}, so meta data stored
	* as {@link Integer} or {@link Boolean} is returned as text as well.
	*
	* @param context The context we want to get meta data from.
	* @param name    The name of the meta data you want to get.
	* @return The meta data string as {@link String} if exists otherwise
	*         {@code null}.
	*/
	public static String getMetaDataString(android.content.Context context, String name)
	{
		// Activity meta-data is tried before application meta-data. A missing bundle or key throws
		// and falls through, so null only when neither has the name.
		if (context instanceof android.app.Activity)
		{
			try {
				return context.getPackageManager()
							  .getActivityInfo(((android.app.Activity)context).getIntent().getComponent(), android.content.pm.PackageManager.GET_META_DATA)
							  .metaData
							  .get(name)
							  .toString();
			}
			catch (Throwable t) {}
		}
		try {
			return context.getPackageManager()
						  .getApplicationInfo(context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA)
						  .metaData
						  .get(name)
						  .toString();
		}
		catch (Throwable t) {}
		return null;
	}

	/**
	* Build an {@link Intent} for a URL. An optional "intent" query parameter
	* selects the action, and "mailto:" URLs with a body become send intents
	* with html support.
	*/
	public static Intent intentForURL(String url)
	{
		// Does this URL contain an 'intent=...' parameter?
		// If it does, remove it from the URL.
		String intent = getQueryParameter(url, "intent");
		// replace removes every literal occurrence of either form; a first parameter that others
		// follow leaves the '?' to them.
		if (intent != null)
		{
			url = url.replace("?intent=" + intent + "&", "?").replace("?intent=" + intent, "").replace("&intent=" + intent, "");
		}
		android.net.Uri uri = android.net.Uri.parse(url);
		// If no action intent is specified, use 'ACTION_VIEW'
		if (intent == null)
			intent = android.content.Intent.ACTION_VIEW;
		// An empty URI is passed as no data.
		if (android.net.Uri.EMPTY.equals(uri))
		{
			uri = null;
		}

		// Create the new [Intent] instance...
		android.content.Intent ret = new android.content.Intent(intent, uri);

		// Is it using "mailto:"?
		boolean isMailto = MailTo.isMailTo(url);
		// Check for "html" stuff in the mailto body
		if (isMailto)
		{
			// Get the body of the mail and check if it has "html" stuff inside of it
			String body = getQueryParameter(url, "body");

			if (body != null)
			{
				boolean isHtml = body.startsWith("<html>");
				boolean isAmazonDevice = android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon");

				// A body forces ACTION_SEND over any 'intent' value; a mailto without a body keeps
				// the chosen action and only the URI.
				ret.setAction(android.content.Intent.ACTION_SEND);
				// Set the intent mime-type to text/html or text/plain
				ret.setType(isHtml ? "text/html" : "text/plain");

				MailTo mailTo = MailTo.parse(url);
				String to = mailTo.getTo();
				if (to != null && !to.isEmpty())
				{
					ret.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {to});
				}
				String cc = mailTo.getCc();
				if (cc != null && !cc.isEmpty())
					ret.putExtra(android.content.Intent.EXTRA_CC, new String[] {cc});
				String subject = mailTo.getSubject();
				if (subject != null && !subject.isEmpty())
					ret.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

				// HTML extras need the body to start exactly with "<html>" and the manufacturer
				// check to fail; otherwise the raw body is sent, even with type text/html.
				if (isHtml && !isAmazonDevice)
				{
					// The mail to body is html so parse it here
					ret.putExtra(android.content.Intent.EXTRA_TEXT, android.text.Html.fromHtml(body));
					ret.putExtra(android.content.Intent.EXTRA_HTML_TEXT, body);
				}
				else
					ret.putExtra(android.content.Intent.EXTRA_TEXT, body);
			}
		}

		// CLEAR_TASK only takes effect together with NEW_TASK; NEW_TASK also allows starting from
		// a non-Activity context.
		ret.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
		ret.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);

		return ret;
	}

	/**
	* Set the system UI visibility flags for fullscreen mode, using the
	* immersive sticky mode where available.
	*
	* @param view The view whose system UI visibility is changed.
	*/
	@SuppressWarnings("deprecation")
	public static void setFullscreenUiVisibility(final android.view.View view)
	{
		// Immersive sticky hides both bars; a swipe shows them only temporarily and the flags stay
		// set.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
			view.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			view.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE);
		else
			view.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}

	public static boolean verifyPermissions(int[] grantResults)
	{
		// An interrupted request delivers an empty array, which counts as not granted.
		if (grantResults.length < 1)
			return false;

		// Verify that each required permission has been granted, otherwise return false.
		for (int result : grantResults)
		{
			if (result != android.content.pm.PackageManager.PERMISSION_GRANTED)
				return false;
		}

		return true;
	}

	/**
	 * Below API 21, zh-CN gives "zh-Hans", zh-TW "zh-Hant", es-US "es-419", others
	 * "language-COUNTRY" or just the language; Locale_forLanguageTag maps these three back.
	 */
	public static String Locale_toLanguageTag(java.util.Locale locale)
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			return locale.toLanguageTag();
		// Simplified language tag building for older API levels.
		StringBuilder language = new StringBuilder();
		language.append(locale.getLanguage());

		String country = locale.getCountry();
		if (country != null && !country.isEmpty())
		{
			language.append("-");

			if (locale.equals(java.util.Locale.SIMPLIFIED_CHINESE))
				language.append("Hans");
			else if (locale.equals(java.util.Locale.TRADITIONAL_CHINESE))
				language.append("Hant");
			else if (locale.getLanguage().equals("es") && country.equals("US"))
				language.append("419");
			else
				language.append(country);
		}
		// We don't need the script or variant components here so we are done!
		return language.toString();
	}

	public static java.util.Locale Locale_forLanguageTag(String languageTag)
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
			return java.util.Locale.forLanguageTag(languageTag);
		// Simplified language tag parsing for older API levels.
		if (languageTag.equals("zh-Hans"))
			return java.util.Locale.SIMPLIFIED_CHINESE;
		if (languageTag.equals("zh-Hant"))
			return java.util.Locale.TRADITIONAL_CHINESE;
		if (languageTag.equals("es-419"))
			return new java.util.Locale("es", "US");
		if (languageTag.contains("-"))
		{
			// Limit -1 keeps empty parts, so "en-" gives Locale("en", ""). Only the first two
			// parts are used: "sr-Latn-RS" takes "Latn" as the country.
			String[] parts = languageTag.split("-", -1);
			if (parts.length == 1)
				return new java.util.Locale(parts[0]);
			else if (parts.length > 1)
				return new java.util.Locale(parts[0], parts[1]);
			else
				return new java.util.Locale(parts[0], parts[1], parts[2]);
		}
		return new java.util.Locale(languageTag);
	}

	public static boolean Locale_match(java.util.Locale supportedLocale, java.util.Locale preferredLocale)
	{
		if (supportedLocale.equals(preferredLocale))
			return true;
		if (!supportedLocale.getLanguage().equals(preferredLocale.getLanguage()))
			return false;
		// Compare scripts when the supported locale has one, otherwise
		// compare regions.
		String supportedScript = ICUCompat.maximizeAndGetScript(supportedLocale);
		if (supportedScript != null && !supportedScript.isEmpty())
			return supportedScript.equals(ICUCompat.maximizeAndGetScript(preferredLocale));
		String supportedRegion = supportedLocale.getCountry();
		// A supported locale without a region matches any region of its language.
		return supportedRegion.isEmpty() || supportedRegion.equals(preferredLocale.getCountry());
	}
}

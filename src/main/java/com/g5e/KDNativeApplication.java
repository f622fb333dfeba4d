/*
 * Keeps an optional language tag in a private preferences file and, when one is stored, returns a
 * context whose configuration locale is that language. Callers wrap a context through
 * applyLanguageOverride, while getLanguageOverride and setLanguageOverride read and write the same
 * key.
 */
package com.g5e;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

/**
 * The primary language override, kept in the app's preferences and applied to the configuration
 * locale of a context.
 */
public class KDNativeApplication {
	private static final String PREFS = "com.g5e.KDNativeApplication";
	private static final String KEY_LANGUAGE = "language";

	public static Context applyLanguageOverride(Context context) {
		final String language = getLanguageOverride(context);
		if (language == null)
			return context;
		// Works on a copy of the configuration, so the original context's resources keep their
		// locale.
		final Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(KDUtils.Locale_forLanguageTag(language));
		return context.createConfigurationContext(configuration);
	}

	public static String getLanguageOverride(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null);
	}

	public static void setLanguageOverride(Context context, String language) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		// Null or empty removes the key, so getLanguageOverride reads null again rather than an
		// empty tag.
		if (language == null || language.isEmpty())
			editor.remove(KEY_LANGUAGE);
		else
			editor.putString(KEY_LANGUAGE, language);
		editor.commit();
	}
}

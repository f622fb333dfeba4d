package com.g5e.pgpl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the store's install-referrer broadcast (forwarded by CompositeBroadcastReceiver), keeps
 * its referrer for a later process and hands it to Util.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final String referrer = intent.getStringExtra(Util.KEY_REFERRER);
		if (referrer == null)
			return;
		context.getSharedPreferences(Util.PGPL_PREFS, Context.MODE_PRIVATE).edit().putString(Util.KEY_REFERRER, referrer).apply();
		Util.GetInstance().OnReferrerReceived(referrer);
	}
}

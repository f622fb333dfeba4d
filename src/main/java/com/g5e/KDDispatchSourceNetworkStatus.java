/*
 * A native dispatch source that pushes one network-status flag each time a connectivity-change
 * broadcast arrives. The receiver is registered only when a ConnectivityManager is available.
 * Cancel unregisters it and nulls the field, so the unregister runs at most once.
 */
package com.g5e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.Nullable;

public class KDDispatchSourceNetworkStatus extends KDNativeDispatchSource {
	public static final int KD_DISPATCH_NETWORKSTATUS_OFFLINE = 1 << 0;
	public static final int KD_DISPATCH_NETWORKSTATUS_LAN = 1 << 1;
	public static final int KD_DISPATCH_NETWORKSTATUS_WLAN = 1 << 2;
	public static final int KD_DISPATCH_NETWORKSTATUS_WWAN = 1 << 3;

	private @Nullable ConnectivityManager m_manager;
	private @Nullable BroadcastReceiver m_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onConnectivityAction();
		}
	};

	KDDispatchSourceNetworkStatus(Context context) {
		super(context);

		m_manager = (ConnectivityManager)m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (m_manager != null)
			m_Context.registerReceiver(m_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void Cancel() {
		if (m_receiver != null) {
			m_Context.unregisterReceiver(m_receiver);
			m_receiver = null;
		}
		super.Cancel();
	}

	private void onConnectivityAction() {
		final NetworkInfo networkInfo = m_manager.getActiveNetworkInfo();
		long flags;
		// Only wifi is told apart. Any other connected type, e.g. ethernet or mobile, reports
		// WWAN, and no active or unconnected network reports OFFLINE.
		if (networkInfo != null && networkInfo.isConnected())
			flags = networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? KD_DISPATCH_NETWORKSTATUS_WLAN : KD_DISPATCH_NETWORKSTATUS_WWAN;
		else
			flags = KD_DISPATCH_NETWORKSTATUS_OFFLINE;
		PushData(flags);
	}
}

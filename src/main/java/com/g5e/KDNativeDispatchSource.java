package com.g5e;

import android.content.Context;

/**
 * Base of the dispatch sources that dispatchSourceCreate hands to native code; each pushes its
 * values to the engine through PushData until it is cancelled.
 */
public class KDNativeDispatchSource {
	protected final Context m_Context;

	KDNativeDispatchSource(Context context) {
		m_Context = context;
	}

	public void Cancel() {
	}

	void PushData(long data) {
		nativePushData(data);
	}

	private native void nativePushData(long data);
}

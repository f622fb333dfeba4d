/*
 * A native dispatch source that turns component memory callbacks into pressure flags. It registers
 * itself in the constructor and unregisters on Cancel. onLowMemory is treated like the
 * running-critical trim level.
 */
package com.g5e;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

public class KDDispatchSourceMemoryPressure extends KDNativeDispatchSource implements ComponentCallbacks2 {
	public static final int KD_DISPATCH_MEMORYPRESSURE_NORMAL = 0x01;
	public static final int KD_DISPATCH_MEMORYPRESSURE_WARN = 0x02;
	public static final int KD_DISPATCH_MEMORYPRESSURE_CRITICAL = 0x04;

	KDDispatchSourceMemoryPressure(Context context) {
		super(context);
		m_Context.registerComponentCallbacks(this);
	}

	@Override
	public void Cancel() {
		m_Context.unregisterComponentCallbacks(this);
		super.Cancel();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {}

	@Override
	public void onLowMemory() {
		onTrimMemory(TRIM_MEMORY_RUNNING_CRITICAL);
	}

	@Override
	public void onTrimMemory(int level) {
		// Every level from running-critical upward, including UI_HIDDEN (20) and the background
		// levels, reports CRITICAL. RUNNING_LOW (10) reports WARN, and RUNNING_MODERATE (5) pushes
		// nothing. Each report pushes 0 first, then the flag.
		if (level >= TRIM_MEMORY_RUNNING_CRITICAL) {
			PushData(0);
			PushData(KD_DISPATCH_MEMORYPRESSURE_CRITICAL);
		}
		else if (level >= TRIM_MEMORY_RUNNING_LOW) {
			PushData(0);
			PushData(KD_DISPATCH_MEMORYPRESSURE_WARN);
		}
	}
}

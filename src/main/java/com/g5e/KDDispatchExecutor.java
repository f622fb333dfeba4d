/*
 * A scheduled thread pool whose threads take the given priority as their thread priority, traffic
 * stats tag and name suffix. A task the pool rejects runs on the submitting thread. With
 * runs_long, the core size rises to 128 and idle core threads exit after one minute.
 */
package com.g5e;

import android.net.TrafficStats;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class KDDispatchExecutor extends ScheduledThreadPoolExecutor {
	/**
	 * Twice the processor count, e.g. 8 threads on a 4-core device.
	 */
	private static final int CORE_POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2;
	private static final RejectedExecutionHandler HANDLER = new ThreadPoolExecutor.CallerRunsPolicy();

	public KDDispatchExecutor(final int priority, final boolean runs_long) {
		super(CORE_POOL_SIZE, new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable r) {
				final Thread ret = new Thread(new Runnable() {
					@Override
					public void run() {
						// The stats tag is per thread, so it is set inside run on the new thread
						// before the task starts.
						TrafficStats.setThreadStatsTag(priority);
						r.run();
					}
				}, "KDDispatchQueue[" + priority + "]");
				ret.setPriority(priority);
				return ret;
			}
		}, HANDLER);

		if (runs_long) {
			setCorePoolSize(128);
			setKeepAliveTime(1, TimeUnit.MINUTES);
			allowCoreThreadTimeOut(true);
		}
	}
}

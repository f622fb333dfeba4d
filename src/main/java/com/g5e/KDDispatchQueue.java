/*
 * A queue of Runnables drained on the looper of the thread that created it. post enqueues a task
 * and schedules a drain on that looper's Handler. NativeWorkItem is a pooled Runnable that calls
 * native invoke with its two longs. After running, it returns itself to a shared free list holding
 * up to 64 items.
 */
package com.g5e;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentLinkedQueue;

public class KDDispatchQueue extends ConcurrentLinkedQueue<Runnable> implements Runnable {
	private final Handler handler = new Handler(Looper.myLooper());

	@Override
	public void run() {
		handler.removeMessages(0);
		Runnable runnable;
		// One drain runs every item queued so far, including items added during the drain. A later
		// scheduled run may find the queue empty and do nothing.
		while ((runnable = poll()) != null)
			runnable.run();
	}

	public void post(Runnable runnable) {
		add(runnable);
		handler.post(this);
	}

	// Pooled work item that calls a native function with its context
	static class NativeWorkItem implements Runnable {
		long function;
		long context;

		/**
		 * Head of a singly linked free list chained through next. The list and mPoolSize change
		 * only under the class lock.
		 */
		private static @Nullable NativeWorkItem mPool;
		private static int mPoolSize;
		private @Nullable NativeWorkItem next;

		public static NativeWorkItem obtain() {
			synchronized (NativeWorkItem.class) {
				final NativeWorkItem item = mPool;
				if (item != null) {
					mPool = item.next;
					item.next = null;
					mPoolSize--;
					return item;
				}
			}

			// The item is allocated outside the lock when the pool is empty.
			return new NativeWorkItem();
		}

		public static NativeWorkItem obtain(long context, long function) {
			final NativeWorkItem item = obtain();
			item.context = context;
			item.function = function;
			return item;
		}

		public void recycle() {
			synchronized (NativeWorkItem.class) {
				// Once 64 items are pooled, extra items are not kept. Pooled items have function
				// and context reset to 0.
				if (mPoolSize < 64) {
					function = 0;
					context = 0;
					next = mPool;
					mPool = this;
					mPoolSize++;
				}
			}
		}

		@Override
		public void run() {
			invoke(context, function);
			// The item goes back to the pool right after invoke, so callers must not run it or
			// hold on to it afterwards.
			recycle();
		}

		static native void invoke(long context, long function);
	}
}

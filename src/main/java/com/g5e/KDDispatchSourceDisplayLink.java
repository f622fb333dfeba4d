/*
 * A native dispatch source that pushes a rising frame counter on every display frame. Registering
 * and removing the Choreographer callback are posted to the main dispatch queue. doFrame
 * re-registers itself, so frames keep arriving until Cancel removes the callback.
 */
package com.g5e;

import android.content.Context;
import android.view.Choreographer;

public class KDDispatchSourceDisplayLink extends KDNativeDispatchSource implements Choreographer.FrameCallback {
	long m_frame;

	KDDispatchSourceDisplayLink(final Context context) {
		super(context);
		KDNativeContext.dispatchMainQueue.post(new Runnable() {
			@Override
			public void run() {
				Choreographer.getInstance().postFrameCallback(KDDispatchSourceDisplayLink.this);
			}
		});
	}

	@Override
	public void Cancel() {
		KDNativeContext.dispatchMainQueue.post(new Runnable() {
			@Override
			public void run() {
				Choreographer.getInstance().removeFrameCallback(KDDispatchSourceDisplayLink.this);
			}
		});
		super.Cancel();
	}

	@Override
	public void doFrame(long frameTimeNanos) {
		// Pre-increment, so the first frame pushes 1.
		PushData(++m_frame);
		Choreographer.getInstance().postFrameCallback(this);
	}
}

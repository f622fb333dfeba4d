// Stand-in for Google Play services credentials (a sign-in service that cannot be had here): Play
// services count as available, the client connects, and saved credentials are kept in memory for
// the process. It logs what it is handed.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result that reaches its callback on the main thread. */
public final class PendingResult<R> {
    private final R m_Result;

    public PendingResult(R result) {
        m_Result = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { callback.onResult(m_Result); }
        });
    }
}

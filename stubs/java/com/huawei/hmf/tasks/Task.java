// Stand-in for Huawei In-App Purchases (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * A task that completes on the main thread right after the caller has added its listeners.
 */
public class Task<T> {
    private OnSuccessListener<T> m_OnSuccess;
    private OnFailureListener m_OnFailure;

    private Task(final T result, final Exception error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (error == null && m_OnSuccess != null)
                    m_OnSuccess.onSuccess(result);
                else if (error != null && m_OnFailure != null)
                    m_OnFailure.onFailure(error);
            }
        });
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<T>(result, null);
    }

    public static <T> Task<T> forException(Exception error) {
        return new Task<T>(null, error);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        m_OnSuccess = listener;
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        m_OnFailure = listener;
        return this;
    }
}

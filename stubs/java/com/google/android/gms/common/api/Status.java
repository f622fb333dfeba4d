// Stand-in for Google Play services credentials (a sign-in service that cannot be had here): Play
// services count as available, the client connects, and saved credentials are kept in memory for
// the process. It logs what it is handed.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class Status {
    private final int m_StatusCode;
    private final PendingIntent m_Resolution;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, PendingIntent resolution) {
        m_StatusCode = statusCode;
        m_Resolution = resolution;
    }

    public boolean isSuccess() {
        return m_StatusCode == CommonStatusCodes.SUCCESS;
    }

    public int getStatusCode() {
        return m_StatusCode;
    }

    public boolean hasResolution() {
        return m_Resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (m_Resolution == null)
            return;
        activity.startIntentSenderForResult(m_Resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}

// Stand-in for Huawei In-App Purchases (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

public class Status {
    private final Intent m_Resolution;

    public Status(Intent resolution) {
        m_Resolution = resolution;
    }

    public boolean hasResolution() {
        return m_Resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        Log.i("HuaweiStatus", "startResolutionForResult " + requestCode);
        activity.startActivityForResult(m_Resolution, requestCode);
    }
}

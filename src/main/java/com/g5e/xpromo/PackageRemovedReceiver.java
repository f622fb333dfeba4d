package com.g5e.xpromo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each package-removed broadcast to IsolatedHelperService, which reports the uninstall.
 */
public class PackageRemovedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        IsolatedHelperService.enqueueWork(context, intent);
    }
}

/*
 * Fans one manifest-declared broadcast receiver out to several others listed in its own meta-data.
 * On the first broadcast it reads each meta-data entry whose key starts with "forward.", creates
 * the named class through its no-argument constructor and keeps the list for the life of this
 * instance. Each broadcast then goes to every loaded receiver in turn, and a receiver that throws
 * is logged without stopping the rest.
 */
package com.g5e.xpromo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class CompositeBroadcastReceiver extends BroadcastReceiver {

    protected ArrayList<BroadcastReceiver> m_receivers;

    /**
     * Only ClassNotFoundException is caught per entry. Any other failure, such as a class that is
     * not a BroadcastReceiver, ends the loop in the outer catch and keeps only the receivers
     * loaded so far.
     */
    protected void LoadReceivers(final Context _context) {
        try {
            PackageManager pm = _context.getPackageManager();
            ComponentName cn = new ComponentName(_context, getClass());
            ActivityInfo ai = pm.getReceiverInfo(cn, PackageManager.GET_META_DATA);

            if (ai != null && ai.metaData != null && ai.metaData.keySet() != null) {
                Bundle bundle = ai.metaData;
                for (String key : bundle.keySet()) {
                    if (!key.startsWith("forward."))
                        continue;
                    String forwardTo = bundle.getString(key);
                    Log.i("CompositeBroadcastReceiver", "Receiver found: \"" + forwardTo + "\".");
                    try {
                        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(forwardTo).newInstance();
                        m_receivers.add(receiver);
                    } catch (ClassNotFoundException _ex) {
                        Log.e("CompositeBroadcastReceiver", "Unable to load class: " + forwardTo + ".");
                    }
                }
            }
        } catch (Throwable _ex) {
            Log.e("CompositeBroadcastReceiver", "Unable to get receivers info.");
            _ex.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context _context, Intent _intent) {
        // m_receivers stays null until the first broadcast, so loading happens once per instance.
        if (m_receivers == null) {
            m_receivers = new ArrayList<BroadcastReceiver>();
            LoadReceivers(_context);
        }

        for (BroadcastReceiver br : m_receivers) {
            // Copies this receiver's pending result into the target by reflection so that the
            // forwarded receiver sees the same broadcast state. If this step fails, the error is
            // only printed and the receiver still gets the broadcast.
            try {
                Method getPendingMethod = BroadcastReceiver.class.getDeclaredMethod("getPendingResult");
                Method setPendingMethod = BroadcastReceiver.class.getDeclaredMethod("setPendingResult",
                        getPendingMethod.getReturnType());
                setPendingMethod.invoke(br, getPendingMethod.invoke(this));
            } catch (Throwable _ex) {
                _ex.printStackTrace();
            }

            try {
                br.onReceive(_context, _intent);
            } catch (Throwable _ex) {
                Log.e("CompositeBroadcastReceiver", "Forwarding to " + br.getClass().getName() + " failed.");
                _ex.printStackTrace();
            }
        }
    }
}

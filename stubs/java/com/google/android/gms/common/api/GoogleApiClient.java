// Stand-in for Google Play services credentials (a sign-in service that cannot be had here): Play
// services count as available, the client connects, and saved credentials are kept in memory for
// the process. It logs what it is handed.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

/**
 * Connects always, marking the client connected and calling onConnected on the main looper.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private Context m_Context;
    private ConnectionCallbacks m_Callbacks;
    private volatile boolean m_Connected;

    public static final class Builder {
        private final GoogleApiClient m_Client = new GoogleApiClient();

        public Builder(Context context) {
            m_Client.m_Context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) { m_Client.m_Callbacks = callbacks; return this; }
        /**
         * The listener is dropped, so onConnectionFailed never runs, unlike Play services, which
         * reports failed connections.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }
        public <O> Builder addApi(Api<O> api, O options) { Log.i("GoogleApiClient", "addApi " + api.getName()); return this; }
        public GoogleApiClient build() { return m_Client; }
    }

    public void connect() {
        Log.i("GoogleApiClient", "connect");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                m_Connected = true;
                if (m_Callbacks != null)
                    m_Callbacks.onConnected(null);
            }
        });
    }

    public ConnectionResult blockingConnect() {
        Log.i("GoogleApiClient", "blockingConnect");
        m_Connected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public Context getContext() {
        return m_Context;
    }

    public boolean isConnected() {
        return m_Connected;
    }
}

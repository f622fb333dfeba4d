// Stand-in for Google Play services credentials (a sign-in service that cannot be had here): Play
// services count as available, the client connects, and saved credentials are kept in memory for
// the process. It logs what it is handed.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    private final int m_StatusCode;

    public ConnectionResult(int statusCode) {
        m_StatusCode = statusCode;
    }

    public boolean isSuccess() {
        return m_StatusCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "ConnectionResult{" + m_StatusCode + "}";
    }
}

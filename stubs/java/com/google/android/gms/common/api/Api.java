// Stand-in for Google Play services credentials (a sign-in service that cannot be had here): Play
// services count as available, the client connects, and saved credentials are kept in memory for
// the process. It logs what it is handed.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String m_Name;

    public Api(String name) {
        m_Name = name;
    }

    public String getName() {
        return m_Name;
    }
}

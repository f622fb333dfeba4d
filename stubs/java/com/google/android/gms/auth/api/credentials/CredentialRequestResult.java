// Stand-in for Google Play services credentials (a sign-in service that cannot be had here): Play
// services count as available, the client connects, and saved credentials are kept in memory for
// the process. It logs what it is handed.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Status;

public final class CredentialRequestResult {
    private final Status m_Status;
    private final Credential m_Credential;

    public CredentialRequestResult(Status status, Credential credential) {
        m_Status = status;
        m_Credential = credential;
    }

    public Status getStatus() { return m_Status; }
    public Credential getCredential() { return m_Credential; }
}

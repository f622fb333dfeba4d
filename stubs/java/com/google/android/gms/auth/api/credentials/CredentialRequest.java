// Stand-in for Google Play services credentials (a sign-in service that cannot be had here): Play
// services count as available, the client connects, and saved credentials are kept in memory for
// the process. It logs what it is handed.
package com.google.android.gms.auth.api.credentials;

public final class CredentialRequest {
    boolean m_PasswordLoginSupported;

    public boolean isPasswordLoginSupported() {
        return m_PasswordLoginSupported;
    }

    public static final class Builder {
        private final CredentialRequest m_Request = new CredentialRequest();

        public Builder setPasswordLoginSupported(boolean supported) { m_Request.m_PasswordLoginSupported = supported; return this; }
        public CredentialRequest build() { return m_Request; }
    }
}

// Stand-in for Google Play services credentials (a sign-in service that cannot be had here): Play
// services count as available, the client connects, and saved credentials are kept in memory for
// the process. It logs what it is handed.
package com.google.android.gms.auth.api.credentials;

public final class CredentialsOptions {
    public static final class Builder {
        public Builder forceEnableSaveDialog() { return this; }
        public CredentialsOptions build() { return new CredentialsOptions(); }
    }
}

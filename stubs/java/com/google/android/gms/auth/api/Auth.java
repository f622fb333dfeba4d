// Stand-in for Google Play services credentials (a sign-in service that cannot be had here): Play
// services count as available, the client connects, and saved credentials are kept in memory for
// the process. It logs what it is handed.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {
    public static final Api<CredentialsOptions> CREDENTIALS_API = new Api<>("Auth.CREDENTIALS_API");
    public static final CredentialsApi CredentialsApi = new CredentialsApi();
}

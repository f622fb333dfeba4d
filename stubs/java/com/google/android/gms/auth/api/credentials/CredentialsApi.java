// Stand-in for Google Play services credentials (a sign-in service that cannot be had here): Play
// services count as available, the client connects, and saved credentials are kept in memory for
// the process. It logs what it is handed.
package com.google.android.gms.auth.api.credentials;

import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps saved credentials in memory for the process, by id. */
public final class CredentialsApi {
    private static final String TAG = "CredentialsApi";
    private final Map<String, Credential> m_Saved = new LinkedHashMap<>();

    public synchronized PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        Log.i(TAG, "request " + request.isPasswordLoginSupported());
        if (m_Saved.isEmpty())
            return new PendingResult<>(new CredentialRequestResult(new Status(CommonStatusCodes.ERROR), null));
        return new PendingResult<>(new CredentialRequestResult(new Status(CommonStatusCodes.SUCCESS), m_Saved.values().iterator().next()));
    }

    public synchronized PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        Log.i(TAG, "save " + credential.getId());
        m_Saved.put(credential.getId(), credential);
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    public synchronized PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
        Log.i(TAG, "delete " + credential.getId());
        final boolean saved = m_Saved.remove(credential.getId()) != null;
        return new PendingResult<>(new Status(saved ? CommonStatusCodes.SUCCESS : CommonStatusCodes.ERROR));
    }
}

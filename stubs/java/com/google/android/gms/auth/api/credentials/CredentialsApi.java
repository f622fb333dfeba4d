// Stand-in for Google Play services credentials (a sign-in service that cannot be had here): Play
// services count as available, the client connects, and saved credentials are kept in memory for
// the process. It logs what it is handed.
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps saved credentials in memory for the process, by id. A read with more than one saved
 * credential, and the save of a new id, ask for a resolution: the credential picker (which lists the
 * saved credentials and gives the picked one back under Credential.EXTRA_KEY), or the confirmation
 * of the save.
 */
public final class CredentialsApi {
    private static final String TAG = "CredentialsApi";
    public static final String ACTION_PICK = "com.google.android.gms.credentials.PICK";
    public static final String ACTION_SAVE = "com.google.android.gms.credentials.SAVE";
    /** The picker's list of the saved credentials. */
    public static final String EXTRA_CREDENTIALS = "com.google.android.gms.credentials.Credentials";
    private final Map<String, Credential> m_Saved = new LinkedHashMap<>();

    private static Status resolution(GoogleApiClient client, Intent intent) {
        return new Status(CommonStatusCodes.RESOLUTION_REQUIRED,
                PendingIntent.getActivity(client.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public synchronized PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        Log.i(TAG, "request " + request.isPasswordLoginSupported());
        if (m_Saved.isEmpty())
            return new PendingResult<>(new CredentialRequestResult(new Status(CommonStatusCodes.ERROR), null));
        if (m_Saved.size() > 1)
            return new PendingResult<>(new CredentialRequestResult(resolution(client,
                    new Intent(ACTION_PICK).putParcelableArrayListExtra(EXTRA_CREDENTIALS, new ArrayList<>(m_Saved.values()))), null));
        return new PendingResult<>(new CredentialRequestResult(new Status(CommonStatusCodes.SUCCESS), m_Saved.values().iterator().next()));
    }

    public synchronized PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        Log.i(TAG, "save " + credential.getId());
        final boolean saved = m_Saved.put(credential.getId(), credential) != null;
        if (saved)
            return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
        return new PendingResult<>(resolution(client, new Intent(ACTION_SAVE).putExtra(Credential.EXTRA_KEY, credential)));
    }

    public synchronized PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
        Log.i(TAG, "delete " + credential.getId());
        final boolean saved = m_Saved.remove(credential.getId()) != null;
        return new PendingResult<>(new Status(saved ? CommonStatusCodes.SUCCESS : CommonStatusCodes.ERROR));
    }
}

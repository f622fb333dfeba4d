/*
 * Bridges native code to the Google Play services Credentials API so a login can be read, saved or
 * deleted. The constructor builds a GoogleApiClient and starts connecting only when Play services
 * are available. Read, TrySave and TryDelete issue asynchronous requests whose callbacks send a
 * result code to the native CallbackRead, CallbackSave or CallbackDelete. When a read or save
 * answers RESOLUTION_REQUIRED, the Status is kept so native code can call ResolveRead or
 * ResolveSave to show the system UI. That outcome reaches onActivityResult, which needs Init to
 * have run, and the pending state is then cleared.
 */
package com.g5e.pgpl;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;

import com.g5e.KDNativeContext;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

public class SmartLock implements KDNativeContext.OnResultListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    
	private static SmartLock mInstance;
	
	// api client
    private GoogleApiClient mGoogleApiClient;
    
    /**
     * True while a resolution UI is showing. Read, TrySave and both Resolve methods refuse to
     * start while it is set, and only onActivityResult clears it.
     */
    private boolean mIsResolving = false;
    
    // status of token's processing needed resolution
    private Status mStatusForResolve;
    
	// context
	private KDNativeContext mNativeContext;
    
	// requests
    private static final int REQUEST_SAVE_CREDENTIAL = 300;
    /**
     * Passed to startResolutionForResult so that onActivityResult can tell a read resolution from
     * a save resolution.
     */
    private static final int REQUEST_READ_CREDENTIAL = 301;
    
    // result codes
    public static final int RESULT_OK = 0;
    /**
     * Sent to the native callbacks; RESULT_RESOLUTION_REQUIRED tells native code that a Resolve
     * call can follow.
     */
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_RESOLUTION_REQUIRED = 2;
    
	public static SmartLock GetInstance(KDNativeContext context) {
		if (mInstance == null) {
			mInstance = new SmartLock(context);
		}
		
		return mInstance;
	}
	
	public SmartLock(KDNativeContext context) {
		mNativeContext = context;
		
        try {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
    		
    		// Without Play services the client stays null, and each request method then returns
    		// false.
    		if (api.isGooglePlayServicesAvailable(mNativeContext.getActivity()) == ConnectionResult.SUCCESS) {
    	        CredentialsOptions options = new CredentialsOptions.Builder().forceEnableSaveDialog().build();

    			mGoogleApiClient = new GoogleApiClient.Builder(mNativeContext.getActivity())
    				.addConnectionCallbacks(this)
    				.addOnConnectionFailedListener(this)
    				.addApi(Auth.CREDENTIALS_API, options)
    				.build();
    		
    			// connect() is asynchronous. Until the connection completes, isConnected() is
    			// false and Read, TrySave and TryDelete return false.
    			mGoogleApiClient.connect();
    		}
    		else {
    			mGoogleApiClient = null;
    		}
        }
        catch (Throwable e) {
            // A failure before the client is built leaves mGoogleApiClient null.
            e.printStackTrace();        	
        }
	}
	
	public void Init() {
		mNativeContext.onResultListeners.add(this);
	}
	
	public void Shutdown() {
		mNativeContext.onResultListeners.remove(this);
	}
	
	public boolean TryConnect() {
		if (mGoogleApiClient == null) {
			return false;
		}
		
		// blockingConnect holds the calling thread until the attempt ends, so it must be called
		// off the main thread.
		if (mGoogleApiClient.blockingConnect().isSuccess()) {
            return true;
        }
		
		return false;
	}
	
	/* read */
	
	public boolean Read() {
		// Returning true only means the request was sent; the outcome arrives later through
		// CallbackRead.
		if (mGoogleApiClient == null || !mGoogleApiClient.isConnected() || mIsResolving) {
			return false;
		}
		
		RequestCredential();
		
		return true;
	}
	
	public boolean ResolveRead() {
		// Needs a status stored by an earlier RESOLUTION_REQUIRED answer. Unlike Read, it does not
		// check isConnected.
		if (mGoogleApiClient == null || mIsResolving || mStatusForResolve == null) {
			return false;
		}
		
		ResolveResult(REQUEST_READ_CREDENTIAL);
		
		return true;
	}
	
	/* save */

	public boolean TrySave(String id, String password, String profile) {
		if (mGoogleApiClient == null || !mGoogleApiClient.isConnected() || mIsResolving) {
			return false;
		}
		
		// The profile string becomes the credential's profile picture URI.
		Uri uri = Uri.parse(profile);
		
		SaveCredential(new Credential.Builder(id)
				.setPassword(password)
				.setProfilePictureUri(uri)
				.build());

		return true;
	}
	
	public boolean ResolveSave() {
		if (mGoogleApiClient == null || mIsResolving || mStatusForResolve == null) {
			return false;
		}
		
		ResolveResult(REQUEST_SAVE_CREDENTIAL);
		
		return true;
	}
	
	/* delete */

	public boolean TryDelete(String id, String password) {
		// Not blocked by mIsResolving and has no resolution step, so only OK or FAILED ever reach
		// CallbackDelete.
		if (mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
			return false;
		}
		
		DeleteCredential(new Credential.Builder(id)
				.setPassword(password)
				.build());

		return true;
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {

		if (requestCode == REQUEST_READ_CREDENTIAL) {
			if (resultCode == Activity.RESULT_OK) {
                // After a successful resolution, the chosen credential comes back in the result
                // intent under Credential.EXTRA_KEY.
                Credential credential = intent.getParcelableExtra(Credential.EXTRA_KEY);             
                ProcessCredential(RESULT_OK, credential);
            }
            else {
                ProcessCredential(RESULT_FAILED, null);
            }            
		}
		else if (requestCode == REQUEST_SAVE_CREDENTIAL) {
			if (resultCode == Activity.RESULT_OK) {
				CallbackSave(RESULT_OK);
            }
            else {
				CallbackSave(RESULT_FAILED);
            }
		}
		
        // Runs for every forwarded result, including request codes owned by other listeners, so
        // any pending resolution state is dropped whenever a result arrives.
        mStatusForResolve = null;
        mIsResolving = false;
    }

	@Override
	public void onConnected(Bundle connectionHint) {
		System.out.println("[pgpl] SmartLock connected");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		System.out.println("[pgpl] SmartLock connection suspended. Cause " + cause);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		System.out.println("[pgpl] SmartLock connection failed. Connection ResultCode " + result);
	}
	
	/**
	 * mIsResolving is set only after the UI has actually started. A missing status, a status
	 * without a resolution, or a failed launch each report RESULT_FAILED through the callback
	 * matching the request code.
	 */
	private void ResolveResult(int request) {
        if (mStatusForResolve == null) {
            ResolvingFailed(request);
            return;
        }

        if (mStatusForResolve.hasResolution()) {
            try {
            	mStatusForResolve.startResolutionForResult(mNativeContext.getActivity(), request);
            	mIsResolving = true;
            }
            catch (IntentSender.SendIntentException e) {
                ResolvingFailed(request);
            }
        }
        else {
        	if (request == REQUEST_SAVE_CREDENTIAL) {
        		CallbackSave(RESULT_FAILED);
        	}
        	else if (request == REQUEST_READ_CREDENTIAL) {
        		ProcessCredential(RESULT_FAILED, null);
        	}
        }
	}

	private void RequestCredential() {
        CredentialRequest request = new CredentialRequest.Builder()
        		.setPasswordLoginSupported(true)
        		.build();

        // Success reports the credential at once. RESOLUTION_REQUIRED stores the status for
        // ResolveRead and reports that code. Any other status reports RESULT_FAILED with no data.
        Auth.CredentialsApi.request(mGoogleApiClient, request).setResultCallback(new ResultCallback<CredentialRequestResult>() {
            @Override
            public void onResult(CredentialRequestResult result) {
            	final Status status = result.getStatus();
            	
                if (status.isSuccess()) {
                    Credential credential = result.getCredential();
                    ProcessCredential(RESULT_OK, credential);
                }
                else if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                	// Stored before the callback, so native code can call ResolveRead from inside
                	// CallbackRead and find it.
                	mStatusForResolve = status;
                	ProcessCredential(RESULT_RESOLUTION_REQUIRED, null);
                }
                else {
                    ProcessCredential(RESULT_FAILED, null);
                }
            }
        });
	}
	
	private void SaveCredential(Credential credential) {
        Auth.CredentialsApi.save(mGoogleApiClient, credential).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.isSuccess()) {
    				CallbackSave(RESULT_OK);
                }
                else if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                	// Kept for ResolveSave, which shows the save dialog under
                	// REQUEST_SAVE_CREDENTIAL.
                	mStatusForResolve = status;
    				CallbackSave(RESULT_RESOLUTION_REQUIRED);
                }
                else {
    				CallbackSave(RESULT_FAILED);
                }
            }
        });
	}
	
	private void DeleteCredential(Credential credential) {
        Auth.CredentialsApi.delete(mGoogleApiClient, credential).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.isSuccess()) {
    				CallbackDelete(RESULT_OK);
                }
                else {
    				CallbackDelete(RESULT_FAILED);
                }
            }
        });
	}

	/**
	 * Flattens the credential into alternating keys and values for native code, as ["key", id,
	 * "value", password]. The array is empty when there is no credential, which is the case on
	 * every failure and resolution path.
	 */
	private void ProcessCredential(int code, Credential credential) {
		ArrayList<String> data = new ArrayList<String>();
		
		if (credential != null) {
			data.add("key");
			data.add(credential.getId());
			
			data.add("value");
			data.add(credential.getPassword());
		}
		
		String[] array = new String[data.size()];
		array = data.toArray(array);
		
		CallbackRead(code, array);
	}
	
    private void ResolvingFailed(int request) {
    	if (request == REQUEST_SAVE_CREDENTIAL) {
    		CallbackSave(RESULT_FAILED);
    	}
    	else if (request == REQUEST_READ_CREDENTIAL) {
    		ProcessCredential(RESULT_FAILED, null);
    	}
    }
    
	public native void CallbackRead(int code, String[] data);
	public native void CallbackSave(int code);
	public native void CallbackDelete(int code);
}

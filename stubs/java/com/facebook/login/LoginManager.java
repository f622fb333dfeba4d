// Stand-in for the Facebook SDK (sign-in and sharing services that cannot be had here): nobody is
// signed in by itself; its activities are started for a result, and the results that come back
// are routed to the registered callbacks. It logs what it is handed.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public final class LoginManager {
    /** The request code of the sign-in activity. */
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager s_Instance = new LoginManager();

    public static LoginManager getInstance() {
        return s_Instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, new FacebookCallback<LoginResult>() {
            public void onSuccess(LoginResult result) {
                // A successful sign-in makes its token the current one.
                AccessToken.setCurrentAccessToken(result.getAccessToken());
                callback.onSuccess(result);
            }

            public void onCancel() {
                callback.onCancel();
            }

            public void onError(com.facebook.FacebookException error) {
                callback.onError(error);
            }
        }, new CallbackManager.ResultReader<LoginResult>() {
            public LoginResult read(Intent data) {
                return new LoginResult(new AccessToken(data.getStringExtra("access_token")));
            }
        }, false);
    }

    public void logIn(Activity activity, Collection<String> permissions) {
        Log.i("LoginManager", "logIn " + permissions);
        activity.startActivityForResult(new Intent("com.facebook.LOGIN").putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void logOut() {
        Log.i("LoginManager", "logOut");
        AccessToken.setCurrentAccessToken(null);
    }
}

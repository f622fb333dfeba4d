/*
 * Bridges the Facebook SDK to native code: login, the game-request and share dialogs, and App
 * Events logging. Init must run first; on the UI thread it initialises the SDK and creates one
 * CallbackManager that the login, share and request callbacks all register with, plus the events
 * logger. Login, Dialog and Report post their work to the UI thread and return at once. Results
 * come back when the activity forwards onActivityResult to this listener, which feeds the
 * CallbackManager; the registered callbacks then call the native CallbackLogin or CallbackDialog.
 * Shutdown only removes the activity-result listener.
 */
package com.g5e.pgpl;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.g5e.KDNativeContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Facebook implements KDNativeContext.OnResultListener {

    /**
     * Result codes passed to the native callbacks.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCELLED = 1;
    public static final int RESULT_ERROR = 2;

    /**
     * Event identifiers accepted by Report.
     */
    public static final int REPORT_EVENT_TUTORIAL_COMPLETE = 0;
    public static final int REPORT_EVENT_LEVEL_COMPLETE = 1;

    public native void CallbackLogin(int result);

    /**
     * data is a flat list of alternating keys and values, e.g. {"post_id", "123"}; it is empty
     * when there is nothing to report.
     */
    public native void CallbackDialog(int result, String[] data);

    private KDNativeContext mNativeContext;

    private AppEventsLogger mEventsLogger;

    /**
     * Shared instance created lazily by GetInstance; synchronized creation means concurrent first
     * calls still build only one.
     */
    private static Facebook mInstance;

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static synchronized Facebook GetInstance(KDNativeContext context){
        if(mInstance == null){
            mInstance = new Facebook(context);
        }
        return mInstance;
    }

    public Facebook(KDNativeContext context){
        mNativeContext = context;
    }

    /**
     * These three are assigned only inside Init's UI-thread runnable, so they are null until it
     * has run and every later call depends on it.
     */
    private CallbackManager mCallbackManager;
    private ShareDialog  mShareDialog;
    private GameRequestDialog mGameRequestDialog;


    public void Init(){
        // Registers for activity results; without this, onActivityResult below never runs and no
        // login or dialog outcome reaches native code.
        mNativeContext.onResultListeners.add(this);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The SDK is initialised before the rest of the runnable creates the dialogs and
                // the logger.
                FacebookSdk.sdkInitialize(mNativeContext.getActivity());

                // A single manager serves login and both dialogs; onActivityResult feeds it and it
                // dispatches to whichever callback owns the request.
                mCallbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(mCallbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                CallbackLogin(RESULT_OK);
                            }

                            @Override
                            public void onCancel() {
                                CallbackLogin(RESULT_CANCELLED);
                            }

                            @Override
                            public void onError(FacebookException exception) {
                                CallbackLogin(RESULT_ERROR);
                            }
                        });

                mShareDialog = new ShareDialog(mNativeContext.getActivity());
                mShareDialog.registerCallback(mCallbackManager,
                        new FacebookCallback<Sharer.Result>() {
                            @Override
                            public void onSuccess(Sharer.Result result) {

                                // Reports the post id as a key/value pair when the SDK supplies
                                // one; otherwise success carries an empty array.
                                ArrayList<String> response = new ArrayList<String>();

                                if (result.getPostId() != null) {
                                    response.add("post_id");
                                    response.add(result.getPostId());
                                }

                                CallbackDialog(RESULT_OK, response.toArray(new String[response.size()]));
                            }

                            @Override
                            public void onCancel() {
                                CallbackDialog(RESULT_CANCELLED, new String[0]);
                            }

                            @Override
                            public void onError(FacebookException error) {
                                // extract the error code from the "facebookErrorCode: <code>" part of the message
                                ArrayList<String> response = new ArrayList<String>();

                                // Splits the message on ", ", finds the part starting with
                                // "facebookErrorCode" and keeps the text after its last ": ". For
                                // example "httpResponseCode: 400, facebookErrorCode: 190" gives
                                // {"error_code", "190"}. When no part matches, the error is
                                // reported with an empty array.
                                for (String line : error.getMessage().split(", ")) {
                                    if (line.startsWith("facebookErrorCode")) {
                                        String[] code = line.split(": ");
                                        if (code.length > 0) {
                                            response.add("error_code");
                                            response.add(code[code.length - 1]);
                                            break;
                                        }
                                    }
                                }

                                CallbackDialog(RESULT_ERROR, response.toArray(new String[response.size()]));
                            }
                        });

                mGameRequestDialog = new GameRequestDialog(mNativeContext.getActivity());
                mGameRequestDialog.registerCallback(mCallbackManager,
                        new FacebookCallback<GameRequestDialog.Result>() {
                            @Override
                            public void onSuccess(GameRequestDialog.Result result) {

                                ArrayList<String> response = new ArrayList<String>();

                                // A success without a request id is reported with an empty array,
                                // and no recipients are listed.
                                String requestId = result.getRequestId();

                                if (requestId != null) {
                                    response.add("request");
                                    response.add(requestId);

                                    int nameIdx = 0;
                                    String key;

                                    for (String to : result.getRequestRecipients()) {

                                        // Recipient keys are numbered from zero: request "r1" sent
                                        // to A and B gives {"request", "r1", "to[0]", "A",
                                        // "to[1]", "B"}.
                                        key = "to[" + Integer.toString(nameIdx) + "]";

                                        response.add(key);
                                        response.add(to);
                                        ++nameIdx;
                                    }
                                }

                                CallbackDialog(RESULT_OK, response.toArray(new String[response.size()]));
                            }

                            @Override
                            public void onCancel() {
                                CallbackDialog(RESULT_CANCELLED, new String[0]);
                            }

                            @Override
                            public void onError(FacebookException error) {
                                // extract the error code from the "facebookErrorCode: <code>" part of the message
                                ArrayList<String> response = new ArrayList<String>();

                                // Same message parsing as the share dialog's error handler above.
                                for (String line : error.getMessage().split(", ")) {
                                    if (line.startsWith("facebookErrorCode")) {
                                        String[] code = line.split(": ");
                                        if (code.length > 0) {
                                            response.add("error_code");
                                            response.add(code[code.length - 1]);
                                            break;
                                        }
                                    }
                                }

                                CallbackDialog(RESULT_ERROR, response.toArray(new String[response.size()]));
                            }
                        });

                // Used by Report, so Report also depends on Init's runnable having run.
                mEventsLogger = AppEventsLogger.newLogger(mNativeContext.getActivity());
            }
        };

        // runOnUiThread runs the runnable at once on the UI thread and posts it from any other
        // thread, so after Init returns the fields above may still be null.
        mNativeContext.getActivity().runOnUiThread(runnable);
    }

    public void Shutdown(){
        // Only stops activity-result delivery; the SDK callbacks registered in Init stay in place.
        mNativeContext.onResultListeners.remove(this);
    }

    /**
     * Always returns true; the outcome arrives later through CallbackLogin from the login callback
     * registered in Init.
     */
    public boolean Login(final ArrayList<String> _permissions) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LoginManager.getInstance().logIn(mNativeContext.getActivity(), _permissions);
            }
        };
        mNativeContext.getActivity().runOnUiThread(runnable);
        return true;
    }

    public void Logout(){
        // Runs on the caller's thread, unlike the other SDK calls here.
        LoginManager.getInstance().logOut();
    }

    public boolean Dialog(final String _dialog, final Map<String,String> _data){
        // Rejects any other dialog name synchronously with false and no callback; for the two
        // accepted names the outcome comes through CallbackDialog.
        if (!_dialog.equals("apprequests") && !_dialog.equals("feed")) {
            return false;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                //////////////////////////////////////////////////////////////////////////////////////////
                if (_dialog.equals("apprequests")) {
                    GameRequestContent.ActionType actionType = null;

                    // The null check comes first because a switch on a null String throws; an
                    // unrecognised value leaves actionType null.
                    if (_data.get("action_type") != null) {
                        switch (_data.get("action_type")) {
                            case "askfor":
                                actionType = GameRequestContent.ActionType.ASKFOR;
                                break;

                            case "send":
                                actionType = GameRequestContent.ActionType.SEND;
                                break;

                            case "turn":
                                actionType = GameRequestContent.ActionType.TURN;
                                break;


                        }
                    }

                    List<String> to = new ArrayList<String>();

                    if (_data.get("to") != null) {
                        // Splits on commas and the spaces around them, e.g. "a, b ,c" becomes a, b
                        // and c.
                        to.addAll(Arrays.asList(_data.get("to").split("\\s*,\\s*")));
                    }

                    GameRequestContent.Builder builder = new GameRequestContent.Builder();

                    builder.setTitle(_data.get("title"))
                        .setMessage(_data.get("message"));

                    // Recipients are set only when "to" named at least one.
                    if (!to.isEmpty()) {
                        builder.setRecipients(to);
                    }

                    // The object id is set only together with a recognised action type and is
                    // ignored otherwise.
                    if (actionType != null) {
                        builder.setActionType(actionType)
                               .setObjectId(_data.get("object_id"));
                    }

                    mGameRequestDialog.show(builder.build());
                }
                //////////////////////////////////////////////////////////////////////////////////////////
                else if (_dialog.equals("feed")) {
                    // A feed post reads the "hashtag", "link" and "quote" entries of the data map.
                    ShareHashtag hashtag = new ShareHashtag.Builder()
                            .setHashtag(_data.get("hashtag"))
                            .build();

                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(_data.get("link")))
                            .setQuote(_data.get("quote"))
                            .setShareHashtag(hashtag)
                            .build();

                    mShareDialog.show(linkContent, ShareDialog.Mode.FEED);
                }
            }
        };

        mNativeContext.getActivity().runOnUiThread(runnable);
        return true;
    }

    /**
     * Returns an empty string when there is no current token or reading it failed.
     */
    public String GetAccessToken(){
        AccessToken token = GetFBAccessToken();
        if (token == null) {
            return "";
        }
        return token.getToken();
    }

    /**
     * Maps the event id to a standard App Events name and parameters on the UI thread; "success"
     * logs 1 only for exactly "true" and 0 for any other value.
     */
    public void Report(final int _event,final Map<String,String> _params){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                String eventName = "";
                Bundle params = new Bundle();

                if (_event == REPORT_EVENT_TUTORIAL_COMPLETE) {
                    if (_params.get("contentData") != null)
                        params.putString("fb_content", _params.get("contentData"));

                    if (_params.get("contentID") != null)
                        params.putString("fb_content_id", _params.get("contentID"));

                    if (_params.get("success") != null)
                        params.putInt("fb_success", (_params.get("success").equals("true") ? 1 : 0));

                    eventName = "fb_mobile_tutorial_completion";
                }
                else if (_event == REPORT_EVENT_LEVEL_COMPLETE) {
                    if (_params.get("level") != null)
                        params.putString("fb_level", _params.get("level"));

                    eventName = "fb_mobile_level_achieved";
                }

                // eventName is still empty for an unknown event id, so nothing is logged.
                if (eventName.length() != 0) {
                    mEventsLogger.logEvent(eventName, params);
                }
            }
        };

        mNativeContext.getActivity().runOnUiThread(runnable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the intent is null and the request code belongs to the share or request dialog,
        // native code is told of a cancel here, and the result is still forwarded below.
        if (data == null) { // then cancelled

            if (requestCode == mShareDialog.getRequestCode() ||
                    requestCode == mGameRequestDialog.getRequestCode()) {

                CallbackDialog(RESULT_CANCELLED, new String[0]);
            }
        }

        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private AccessToken GetFBAccessToken(){
        AccessToken fb_token = null;

        // Any exception while reading the current token is treated the same as having no token.
        try   {
           fb_token = AccessToken.getCurrentAccessToken();
        }
        catch (Exception e){
            fb_token = null;
        }

        return fb_token;
    }
}

// Stand-in for the Facebook SDK (sign-in and sharing services that cannot be had here): nobody is
// signed in by itself; its activities are started for a result, and the results that come back
// are routed to the registered callbacks. It logs what it is handed.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestDialog {
    /** The request code of the game request activity. */
    public static final int REQUEST_CODE = 64213;
    private final Activity m_Activity;

    public GameRequestDialog(Activity activity) {
        m_Activity = activity;
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public static final class Result {
        private final String m_RequestId;
        private final List<String> m_Recipients;

        public Result(String requestId, List<String> recipients) {
            m_RequestId = requestId;
            m_Recipients = recipients;
        }

        public String getRequestId() { return m_RequestId; }
        public List<String> getRequestRecipients() { return m_Recipients; }
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        ((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, callback, new CallbackManager.ResultReader<Result>() {
            public Result read(Intent data) {
                final ArrayList<String> to = data.getStringArrayListExtra("to");
                return new Result(data.getStringExtra("request"), to != null ? to : new ArrayList<String>());
            }
        }, true);
    }

    public void show(GameRequestContent content) {
        Log.i("GameRequestDialog", "show " + content.getTitle() + " " + content.getMessage() + " " + content.getRecipients()
                + " " + content.getActionType() + " " + content.getObjectId());
        m_Activity.startActivityForResult(new Intent("com.facebook.GAME_REQUEST"), REQUEST_CODE);
    }
}

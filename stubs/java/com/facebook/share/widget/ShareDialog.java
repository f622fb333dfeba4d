// Stand-in for the Facebook SDK (sign-in and sharing services that cannot be had here): nobody is
// signed in by itself; its activities are started for a result, and the results that come back
// are routed to the registered callbacks. It logs what it is handed.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {
    public enum Mode { FEED }

    /** The request code of the share activity. */
    public static final int REQUEST_CODE = 64207;
    private final Activity m_Activity;

    public ShareDialog(Activity activity) {
        m_Activity = activity;
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        ((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, callback, new CallbackManager.ResultReader<Sharer.Result>() {
            public Sharer.Result read(Intent data) {
                return new Sharer.Result(data.getStringExtra("post_id"));
            }
        }, true);
    }

    public void show(ShareLinkContent content, Mode mode) {
        Log.i("ShareDialog", "show " + mode + " " + content.getContentUrl() + " " + content.getQuote() + " " + content.getShareHashtag().getHashtag());
        m_Activity.startActivityForResult(new Intent("com.facebook.SHARE").setData(content.getContentUrl()), REQUEST_CODE);
    }
}

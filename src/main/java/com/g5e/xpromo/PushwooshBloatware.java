/*
 * Starts Pushwoosh push registration when the activity initializes and forwards lifecycle changes
 * to the static state of G5NotificationServiceExtension. onInitialize must finish before sendTags
 * is called, because m_manager is null before it, after a failed start and after onShutdown.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.Context;

import com.g5e.KDUtils;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.tags.TagsBundle;

import java.util.Map;

import org.json.JSONObject;

class PushwooshBloatware implements IActivityListener {

    final String m_apiKey;
    private Pushwoosh m_manager;
    private Context m_context;

    native void gotHardwareID(String _hardwareID);

    PushwooshBloatware(String _apiKey) {
        m_apiKey = _apiKey;
    }

    //IActivityListener
    @Override
    public void onInitialize(final Activity _activity) {
        m_context = _activity;
        try {
            m_manager = Pushwoosh.getInstance();
            // The sender id comes from the manifest meta-data "com.pushwoosh.senderid", and the
            // app id comes from the key passed to the constructor.
            m_manager.setSenderId(KDUtils.getMetaDataString(_activity, "com.pushwoosh.senderid"));
            m_manager.setAppId(m_apiKey);
            m_manager.registerForPushNotifications();

            // callback as indication of pushwoosh initialization
            String hwid = m_manager.getHwid();
            gotHardwareID(hwid);

            // Loading the listeners here flushes the push messages the extension queued before
            // initialization.
            G5NotificationServiceExtension.LoadListeners(m_context);
        } catch (Exception _ex) {
            m_manager = null;
            // Any failure clears m_manager and rethrows the exception wrapped in an Error, which
            // handlers that catch only Exception do not stop.
            throw new Error(_ex);
        }
    }

    @Override
    public void onShutdown() {
        m_manager = null;

        G5NotificationServiceExtension.onShutdown();
    }

    @Override
    public void onSuspend() {
        G5NotificationServiceExtension.onSuspend();
    }

    @Override
    public void onResume() {
        G5NotificationServiceExtension.onResume();
    }

    @Override
    public void onPurchase(Object _storeRequest, String _productId, int _productCost, String _orderID) {
    }

    @Override
    public void onReport(String _message, String _command, String[] _parameters) {
    }

    @Override
    public void onShowOffer(String _offerID) {
    }

    public void sendTags(Map<String, Object> tags) {
        TagsBundle.Builder tagsBuilder = new TagsBundle.Builder();
        // Each map value becomes a JSON value, and the whole object is copied into the tag bundle.
        JSONObject json = new JSONObject(tags);
        tagsBuilder.putAll (json);
        TagsBundle bundle = tagsBuilder.build();
        m_manager.setTags(bundle);
    }
}

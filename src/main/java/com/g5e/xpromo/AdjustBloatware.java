/*
 * Connects the Adjust attribution SDK to the activity lifecycle and to the game's purchase and
 * report callbacks. onInitialize builds the config, starts the SDK, passes on any deep link from
 * the launch intent and registers with the native context for later intents. onNewIntent passes
 * those later links the same way, and onShutdown removes the registration. Purchases become
 * revenue events under one token, and report messages become events only when they map to a token.
 * m_config doubles as the started flag, so purchases and reports that arrive before onInitialize
 * are dropped.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.g5e.KDNativeContext;

import java.util.Map;

class AdjustBloatware implements IActivityListener, KDNativeContext.OnNewIntentListener {

    final KDNativeContext m_nativeContext;
    final String m_apiKey;
    final boolean m_isDebugMode;
    final String m_uniqueDeviceID;
    final String m_purchaseToken;
    /**
     * Maps report message names to Adjust event tokens; onReport ignores any message that has no
     * entry here.
     */
    final Map<String, String> m_reportEventTokens;
    AdjustConfig m_config;

    AdjustBloatware(String _apiKey, boolean _isDebugMode, String _uniqueDeviceID, String _purchaseToken,
            Map<String, String> _reportEventTokens, KDNativeContext _nativeContext) {
        m_apiKey = _apiKey;
        m_isDebugMode = _isDebugMode;
        m_uniqueDeviceID = _uniqueDeviceID;
        m_purchaseToken = _purchaseToken;
        m_reportEventTokens = _reportEventTokens;
        m_nativeContext = _nativeContext;
    }

    //IActivityListener
    @Override
    public void onInitialize(Activity _activity) {
        // Debug builds report to the sandbox environment with verbose logging, and all other
        // builds report to production.
        m_config = new AdjustConfig(_activity, m_apiKey, m_isDebugMode ? "sandbox" : "production");
        if (m_isDebugMode)
            m_config.setLogLevel(LogLevel.VERBOSE);
        Adjust.onCreate(m_config);
        Adjust.addSessionCallbackParameter("udid", m_uniqueDeviceID);

        Intent intent = _activity.getIntent();
        Uri data = intent.getData();
        if (data != null)
            Adjust.appWillOpenUrl(data, _activity.getApplicationContext());

        m_nativeContext.onNewIntentListeners.add(this);
    }

    @Override
    public void onShutdown() {
        m_nativeContext.onNewIntentListeners.remove(this);
    }

    @Override
    public void onSuspend() {
        Adjust.onPause();
    }

    @Override
    public void onResume() {
        Adjust.onResume();
    }

    @Override
    public void onPurchase(Object _storeRequest, String _productId, int _productCost, String _orderID) {
        if (m_config == null)
            return;

        // The product id is only checked for null and is not sent with the event.
        if (_productId == null)
            return;

        AdjustEvent event = new AdjustEvent(m_purchaseToken);
        // The cost arrives in hundredths of a dollar, so a cost of 499 becomes revenue of 4.99
        // USD.
        event.setRevenue(_productCost * 0.01, "USD");
        event.setOrderId(_orderID);
        Adjust.trackEvent(event);
    }

    @Override
    public void onReport(String _message, String _command, String[] _parameters) {
        if (m_config == null)
            return;

        String eventToken = m_reportEventTokens.get(_message);
        if (eventToken != null) {
            AdjustEvent event = new AdjustEvent(eventToken);
            Adjust.trackEvent(event);
        }
    }

    @Override
    public void onShowOffer(String _offerID) {
    }

    //KDNativeContext.OnNewIntentListener
    @Override
    public void onNewIntent(Activity _activity, Intent _intent) {
        Uri data = _intent.getData();
        if (data != null)
            Adjust.appWillOpenUrl(data, _activity.getApplicationContext());
    }
}

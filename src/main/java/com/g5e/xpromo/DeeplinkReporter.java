/*
 * Passes deep-link URIs to native code as strings. It sends the launch intent's data at
 * onInitialize, then the data of each intent the native context delivers while it is registered
 * between onInitialize and onShutdown. Intents without data are skipped, and the lifecycle,
 * purchase, report and offer callbacks that remain do nothing.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.g5e.KDNativeContext;

class DeeplinkReporter implements IActivityListener, KDNativeContext.OnNewIntentListener {

    final KDNativeContext m_nativeContext;

    /**
     * Implemented in the native library and called once for each intent that carries data.
     */
    static native void handleOpenURL(String _url);

    DeeplinkReporter(KDNativeContext _nativeContext) {
        m_nativeContext = _nativeContext;
    }

    //IActivityListener
    @Override
    public void onInitialize(Activity _activity) {
        Intent intent = _activity.getIntent();
        Uri data = intent.getData();
        if (data != null)
            handleOpenURL(data.toString());

        m_nativeContext.onNewIntentListeners.add(this);
    }

    @Override
    public void onShutdown() {
        m_nativeContext.onNewIntentListeners.remove(this);
    }

    @Override
    public void onSuspend() {
    }

    @Override
    public void onResume() {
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

    //KDNativeContext.OnNewIntentListener
    @Override
    public void onNewIntent(Activity _activity, Intent _intent) {
        Uri data = _intent.getData();
        if (data != null)
            handleOpenURL(data.toString());
    }
}

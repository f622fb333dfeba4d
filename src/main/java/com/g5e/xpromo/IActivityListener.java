package com.g5e.xpromo;

import android.app.Activity;

/**
 * Activity events that the engine hands to each cross-promotion listener it creates.
 */
public interface IActivityListener {
    void onInitialize(Activity _activity);

    void onShutdown();

    void onSuspend();

    void onResume();

    void onPurchase(Object _storeRequest, String _productId, int _productCost, String _orderID);

    void onReport(String _message, String _command, String[] _parameters);

    void onShowOffer(String _offerID);
}

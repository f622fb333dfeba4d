/*
 * Logs the standard Firebase Analytics tutorial-complete event when the game reports the message
 * name given to the constructor; all other callbacks are empty.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

class FirebaseBloatware implements IActivityListener {

    FirebaseAnalytics m_analytics;
    final String m_eventTutorialComplete;

    FirebaseBloatware(String _eventTutorialComplete) {
        m_eventTutorialComplete = _eventTutorialComplete;
    }

    //IActivityListener
    @Override
    public void onInitialize(Activity _activity) {
        m_analytics = FirebaseAnalytics.getInstance(_activity);
    }

    @Override
    public void onShutdown() {
    }

    @Override
    public void onSuspend() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPurchase(Object _storeRequest, String _productId, int _productCost, String _purchaseToken) {
    }

    @Override
    public void onReport(String _message, String _command, String[] _parameters) {
        // m_analytics is set only in onInitialize, so this must not run before it, and _message
        // must not be null. The event is sent with an empty parameter bundle.
        if (_message.equals(m_eventTutorialComplete))
            m_analytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, new Bundle());
    }

    @Override
    public void onShowOffer(String _offerID) {
    }
}

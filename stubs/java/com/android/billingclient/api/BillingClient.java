// Stand-in for Google Play Billing 3.x (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private static final String TAG = "BillingClient";

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
    }

    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener m_Listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        m_Listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener m_Listener;

        public Builder setListener(PurchasesUpdatedListener listener) { m_Listener = listener; return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(m_Listener); }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public void startConnection(final BillingClientStateListener listener) {
        Log.i(TAG, "startConnection");
        m_Handler.post(new Runnable() {
            public void run() { listener.onBillingSetupFinished(result(BillingResponseCode.OK, "")); }
        });
    }

    /** A client whose connection has ended is answered no more: its pending answers are dropped. */
    public void endConnection() {
        Log.i(TAG, "endConnection");
        m_Handler.removeCallbacksAndMessages(null);
    }

    /**
     * Every asked id is a product, titled with its id; no price is known here. Only an empty id is
     * not a product: an answer without products is that the item is unavailable.
     */
    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        Log.i(TAG, "querySkuDetailsAsync " + params.getSkuType() + " " + params.getSkusList());
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        for (String sku : params.getSkusList()) {
            if (!sku.isEmpty())
                details.add(new SkuDetails(sku));
        }
        m_Handler.post(new Runnable() {
            public void run() {
                if (details.isEmpty())
                    listener.onSkuDetailsResponse(result(BillingResponseCode.ITEM_UNAVAILABLE, "Item unavailable"), details);
                else
                    listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
            }
        });
    }

    /** Nothing is owned here. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        Log.i(TAG, "queryPurchases " + skuType);
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), Collections.<Purchase>emptyList());
    }

    /** The flow starts and ends cancelled: nothing is paid here. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i(TAG, "launchBillingFlow " + params.getSkuDetails().getSku() + " old " + params.getOldSku());
        m_Handler.post(new Runnable() {
            public void run() { m_Listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled"), null); }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        Log.i(TAG, "acknowledgePurchase " + params.getPurchaseToken());
        m_Handler.post(new Runnable() {
            public void run() { listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")); }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        Log.i(TAG, "consumeAsync " + params.getPurchaseToken());
        m_Handler.post(new Runnable() {
            public void run() { listener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.getPurchaseToken()); }
        });
    }
}

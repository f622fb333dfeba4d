// Stand-in for the ONE store In-App Purchase API (a billing service that cannot be had here); it
// answers unpaid, asynchronously on the main thread, and logs what it is handed.
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseClient {
    private static final String TAG = "PurchaseClient";

    public interface ErrorListener {
        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends ErrorListener {
        void onSuccess();

        void onError(IapResult result);
    }

    public interface QueryProductsListener extends ErrorListener {
        void onSuccess(List<ProductDetail> productDetails);

        void onError(IapResult result);
    }

    public interface QueryPurchaseListener extends ErrorListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);

        void onError(IapResult result);
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);

        void onError(IapResult result);
    }

    public interface ConsumeListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);

        void onError(IapResult result);
    }

    /** The payment screen's action, and the extra of its result that carries a purchase. */
    public static final String ACTION_PURCHASE = "com.onestore.iap.PURCHASE";
    public static final String EXTRA_PURCHASE_DATA = "purchaseData";

    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private PurchaseFlowListener m_PurchaseFlowListener;

    /**
     * The public key is ignored, so this stub never checks a purchase signature, unlike the real
     * client, which verifies purchases with that key.
     */
    public PurchaseClient(Context context, String base64PublicKey) {
        Log.i(TAG, "PurchaseClient " + context.getPackageName());
    }

    public void connect(final ServiceConnectionListener listener) {
        Log.i(TAG, "connect");
        // Always reports connected on the main thread, with no service bound; the real client can
        // instead report a disconnect or a needed update.
        m_Handler.post(new Runnable() {
            public void run() { listener.onConnected(); }
        });
    }

    public void terminate() {
        Log.i(TAG, "terminate");
    }

    public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener listener) {
        Log.i(TAG, "isBillingSupportedAsync " + apiVersion);
        m_Handler.post(new Runnable() {
            public void run() { listener.onSuccess(); }
        });
    }

    /** Every asked id is a product, titled with its id; an empty id is not a product. */
    public void queryProductsAsync(int apiVersion, ArrayList<String> productIds, String productType, final QueryProductsListener listener) {
        Log.i(TAG, "queryProductsAsync " + productIds + " " + productType);
        // No store is asked: each id gets a product whose price is empty.
        final List<ProductDetail> products = new ArrayList<ProductDetail>();
        for (String productId : productIds) {
            if (!productId.isEmpty())
                products.add(new ProductDetail(productId));
        }
        m_Handler.post(new Runnable() {
            public void run() { listener.onSuccess(products); }
        });
    }

    /** Nothing is owned here. */
    public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
        Log.i(TAG, "queryPurchasesAsync " + productType);
        m_Handler.post(new Runnable() {
            public void run() { listener.onSuccess(new ArrayList<PurchaseData>(), productType); }
        });
    }

    /** Starts the payment screen for result; its result is answered through handlePurchaseData. */
    public boolean launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId, String productName,
                                           String productType, String devPayload, String gameUserId, boolean promotionApplicable,
                                           final PurchaseFlowListener listener) {
        Log.i(TAG, "launchPurchaseFlowAsync " + requestCode + " " + productId + " " + productType);
        m_PurchaseFlowListener = listener;
        activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("productId", productId), requestCode);
        return true;
    }

    /**
     * Answers the pending purchase flow from the payment screen's result: a purchase only when the
     * result carries one, else cancelled. Nothing is paid here, so only a test hands one in.
     */
    public boolean handlePurchaseData(Intent data) {
        Log.i(TAG, "handlePurchaseData " + data);
        final PurchaseFlowListener listener = m_PurchaseFlowListener;
        if (listener == null)
            return false;
        m_PurchaseFlowListener = null;
        final String json = data != null ? data.getStringExtra(EXTRA_PURCHASE_DATA) : null;
        if (json == null) {
            listener.onError(IapResult.RESULT_USER_CANCELED);
            return true;
        }
        try {
            final JSONObject purchase = new JSONObject(json);
            listener.onSuccess(PurchaseData.builder().orderId(purchase.optString("orderId")).productId(purchase.optString("productId"))
                    .purchaseId(purchase.optString("purchaseId")).purchaseData(json).build());
        }
        catch (JSONException e) {
            listener.onError(IapResult.RESULT_ERROR);
        }
        return true;
    }

    public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
        Log.i(TAG, "consumeAsync " + (purchaseData != null ? purchaseData.getPurchaseId() : null));
        m_Handler.post(new Runnable() {
            // Consuming always succeeds and hands back the same purchase, with no call to the
            // store.
            public void run() { listener.onSuccess(purchaseData); }
        });
    }

    public static void launchUpdateOrInstallFlow(Activity activity) {
        Log.i(TAG, "launchUpdateOrInstallFlow");
    }
}

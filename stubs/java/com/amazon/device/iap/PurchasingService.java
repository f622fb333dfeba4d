// Stand-in for the Amazon In-App Purchasing API (a billing service that cannot be had here); it
// answers unpaid, asynchronously on the main thread, and logs what it is handed.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    private static final String TAG = "PurchasingService";
    /**
     * This is fixed true here, while in the SDK it reports whether the app runs in sandbox mode.
     */
    public static final boolean IS_SANDBOX_MODE = true;

    private static final Handler s_Handler = new Handler(Looper.getMainLooper());
    private static final UserData s_User = new UserData("local-user");
    private static PurchasingListener s_Listener;

    public static void registerListener(Context context, PurchasingListener listener) {
        Log.i(TAG, "registerListener " + context.getPackageName());
        s_Listener = listener;
    }

    private static void post(Runnable runnable) {
        s_Handler.post(runnable);
    }

    /** Every SKU is a product, titled with the SKU; only an empty SKU is unavailable. */
    public static RequestId getProductData(final Set<String> skus) {
        Log.i(TAG, "getProductData " + skus);
        final RequestId requestId = new RequestId();
        final Map<String, Product> products = new HashMap<String, Product>();
        final Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            if (sku.isEmpty())
                unavailable.add(sku);
            else
                products.put(sku, new Product(sku));
        }
        post(new Runnable() {
            public void run() {
                s_Listener.onProductDataResponse(new ProductDataResponse(products, unavailable));
            }
        });
        return requestId;
    }

    /** Nothing is paid here: every purchase fails. */
    public static RequestId purchase(String sku) {
        Log.i(TAG, "purchase " + sku);
        final RequestId requestId = new RequestId();
        post(new Runnable() {
            public void run() {
                s_Listener.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, s_User, null));
            }
        });
        return requestId;
    }

    /** Nothing is owned here: one page without receipts. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        // The reset flag is only logged here, while the SDK uses it to choose between all receipts
        // and those since the last call.
        Log.i(TAG, "getPurchaseUpdates " + reset);
        final RequestId requestId = new RequestId();
        post(new Runnable() {
            public void run() {
                s_Listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                        s_User, Collections.<Receipt>emptyList(), false));
            }
        });
        return requestId;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        // Fulfillment is only logged here, while the SDK reports it to Amazon.
        Log.i(TAG, "notifyFulfillment " + receiptId + " " + result);
    }
}

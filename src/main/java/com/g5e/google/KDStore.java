/*
 * Connects the game's native store interface to the Google Play Billing Library through a
 * BillingClient. It builds on KDStoreBase, whose fields supply the context, public key,
 * subscription groups, work queue and response-code helpers. The constructor opens the billing
 * connection, and when setup finishes a restore runs automatically. New purchases and restores
 * both pass their Purchase objects through onPurchasesUpdated, which matches each one to a request
 * by SKU, verifies its signature and reports the state through the context. Product details are
 * fetched asynchronously, so callers poll GetProduct until it stops throwing KD_EAGAIN.
 */
package com.g5e.google;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASING;
import static com.g5e.KDNativeStore.Request.KD_STORE_FAILED;
import static com.g5e.KDNativeStore.Request.KD_STORE_RESTORED;
import static com.g5e.KDNativeStore.Request.KD_STORE_CANCELED;

public class KDStore extends KDStoreBase implements BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * Tracks each SKU's product query: a key with a null value means the query is in flight, a key
     * with a BillingResult means the answer has arrived, and an absent key means no query is
     * pending.
     */
    final Map<String, BillingResult> m_ProductRequests = new HashMap<String, BillingResult>();
    /**
     * Filled only by the product query callback, keyed by each returned SKU.
     */
    final Map<String, ProductImpl> m_Products = new HashMap<String, ProductImpl>();
    /**
     * Requests keyed by SKU, with the null key used for the restore request. A later purchase or
     * restore replaces the earlier entry under the same key.
     */
    final Map<String, RequestImpl> m_Requests = new HashMap<String, RequestImpl>();

    private BillingClient m_BillingClient;

    public KDStore(final KDNativeStore.Context context) throws JSONException {
        super(context);

        // BillingClient設定＆初期化
        m_BillingClient = BillingClient
                .newBuilder(context.getNative().getActivity())
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // When setup finishes, the connection calls onBillingSetupFinished, which starts a
        // restore.
        m_BillingClient.startConnection(this);
    }

    @Override
    public void Close() {
        // The connection is ended before the base class closes its own resources.
        m_BillingClient.endConnection();
        m_BillingClient = null;
        super.Close();
    }

    @Override
    public KDNativeStore.Product GetProduct(final String productID) {
        if (!m_Products.containsKey(productID))
        {
            BillingResult beginResult = m_ProductRequests.get(productID);
            if (beginResult != null) {
                m_ProductRequests.remove(productID);

                // A mapped value of 0 means the billing response needs no error.
                final int error = getResponseErr(beginResult.getResponseCode());
                if (error != 0) {
                    System.err.println("[KDStore] GetProduct: " + beginResult.getDebugMessage());
                    throw new KDNativeError(error);
                }
            } else if (!m_ProductRequests.containsKey(productID))
            {
                m_ProductRequests.put(productID, null);
                // The placeholder stored just before this line is what keeps repeat calls from
                // sending a second query.
                m_BillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                                .setType(guessSkuType(productID))
                                .setSkusList(Arrays.asList(productID))
                                .build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                // The result is stored even when the list is null, so GetProduct
                                // can report the failure on its next call.
                                m_ProductRequests.put(productID, billingResult);

                                if (skuDetailsList == null)
                                    return;

                                for (SkuDetails skuDetails : skuDetailsList)
                                    m_Products.put(skuDetails.getSku(), new ProductImpl(skuDetails));
                            }
                        }
                );
            }

            throw new KDNativeError(KDNativeError.KD_EAGAIN);
        }

        KDNativeStore.Product product = m_Products.get(productID);
        if (product == null)
            throw new KDNativeError(KDNativeError.KD_ENOENT);

        return product;
    }

    @Override
    public KDNativeStore.Request BeginPurchase(final KDNativeStore.Product product) {
        // 購入（課金）リクエスト
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setSkuDetails((SkuDetails) product.GetNativeObject());

        // check if in subscription group
        ArrayList<String> subGroup = findStringGroup(m_SubscriptionGroups, product.GetID());
        // If the product belongs to a subscription group, the first owned subscription to another
        // SKU in the same group is passed as the old SKU for the flow. This query runs
        // synchronously on the calling thread.
        if (subGroup != null) {
            for (Purchase entry : m_BillingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList()) {
                if (!entry.getSku().equals(product.GetID()) && subGroup.contains(entry.getSku())) {
                    billingFlowParamsBuilder.setOldSku(entry.getSku(), entry.getPurchaseToken());
                    break;
                }
            }
        }

        // This only launches the purchase screen; the outcome arrives later through
        // onPurchasesUpdated.
        BillingResult beginResult = m_BillingClient.launchBillingFlow(m_Context.getNative().getActivity(), billingFlowParamsBuilder.build());

        final int error = getResponseErr(beginResult.getResponseCode());
        // On failure the error is thrown before any request is recorded, so nothing is left
        // waiting in KD_STORE_PURCHASING.
        if (error != 0) {
            System.err.println("[KDStore] BeginPurchase: " + beginResult.getDebugMessage());
            throw new KDNativeError(error);
        }

        RequestImpl request = new RequestImpl(product.GetID());
        // The request is keyed by SKU so onPurchasesUpdated can find it when the purchase arrives.
        m_Requests.put(product.GetID(), request);
        return request;
    }

    @Override
    public void FinishPurchase(final KDNativeStore.Request request, boolean consumePurchase) {
        // 購入（課金）完了時にACKE（購入承認・消費型商材の消費処理）
        Purchase purchase = (Purchase) request.GetNativeObject();
        if (purchase == null)
            return;

        final String purchaseToken = purchase.getPurchaseToken();
        if (purchaseToken == null)
            return;

        if (!consumePurchase) {
            // 購入承認
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
            m_BillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                            System.err.println("[KDStore] onAcknowledgePurchaseResponse: " + billingResult.getDebugMessage());
                    }
                }
            );
        } else {
            // 消費処理
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
            m_BillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                        System.err.println("[KDStore] onConsumeResponse: " + billingResult.getDebugMessage());
                }
            });
        }
    }

    /**
     * Wraps SkuDetails; GetNativeObject hands that SkuDetails back to BeginPurchase.
     */
    static class ProductImpl extends KDNativeStore.Product
    {
        final SkuDetails m_item;

        ProductImpl(final SkuDetails item) {
            m_item = item;
        }

        @Override
        public Object GetNativeObject() { return m_item; }

        @Override
        public String GetID() {
            return m_item.getSku();
        }

        @Override
        public String GetLocalizedTitle() {
            return m_item.getTitle();
        }

        @Override
        public String GetLocalizedDescription() {
            return m_item.getDescription();
        }

        @Override
        public String GetLocalizedPrice() {
            return m_item.getPrice();
        }

        @Override
        public String GetIconURL() {
            return m_item.getIconUrl();
        }

        @Override
        public String GetCurrencyCode() {
            return m_item.getPriceCurrencyCode();
        }

        @Override
        public int GetRewardAmount() {
            return 0;
        }
    }

    /**
     * The two SetState overloads keep the fields consistent: the text form clears the Purchase,
     * and the Purchase form clears the error text.
     */
    static class RequestImpl extends KDNativeStore.Request
    {
        private int m_state = KD_STORE_PURCHASING;
        private String m_error = null;
        private Purchase m_data;

        final String m_productId;

        RequestImpl(final String productId) {
            m_productId = productId;
        }

        @Override
        public Object GetNativeObject() { return m_data; }

        /**
         * Reads the order ID from the Purchase stored by the Purchase overload of SetState.
         */
        @Override
        public String GetOrderID() { return m_data.getOrderId(); }

        @Override
        public String GetProductID() {
            return m_productId;
        }

        @Override
        public String GetReceipt() {
            // The receipt is the Purchase's original JSON, the same text that onPurchasesUpdated
            // verifies.
            return m_data.getOriginalJson();
        }

        @Override
        public int GetState() {
            return m_state;
        }

        @Override
        public String GetLocalizedError() {
            return m_error;
        }

        final void SetState(int state, final String error) {
            m_state = state;
            m_error = error;
            m_data = null;
        }

        final void SetState(int state, final Purchase data) {
            m_state = state;
            m_error = null;
            m_data = data;
        }
    }

    /**
     * Exactly one of the two arguments is non-null: the result on success, or the throwable on
     * failure.
     */
    private interface BillingClient_QueryPurchasesResponseListener {
        /**
         * Receives either the query result or the error thrown while querying.
         */
        void onQueryPurchasesResponse(Purchase.PurchasesResult result, Throwable error);
    }

    /**
     * Runs the blocking queryPurchases call on the work queue, then posts either the result or the
     * caught throwable back to the UI thread. This keeps billing work off the UI thread while
     * listener code still runs on it.
     */
    private void BillingClient_queryPurchasesAsync(final BillingClient client, final @BillingClient.SkuType String skuType, final BillingClient_QueryPurchasesResponseListener listener) {
        final Activity activity = m_Context.getNative().getActivity();
        m_WorkQueue.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Purchase.PurchasesResult result = client.queryPurchases(skuType);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryPurchasesResponse(result, null);
                        }
                    });
                } catch (final Throwable e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryPurchasesResponse(null, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Queries subscriptions first and then in-app items. Each successful list is passed through
     * onPurchasesUpdated, which reports every purchased item. The in-app query runs even if the
     * subscription query failed, and the in-app result alone decides whether this request ends
     * RESTORED or FAILED.
     */
    @Override
    public KDNativeStore.Request RestorePurchases() {
        final RequestImpl request = new RequestImpl(null);

        BillingClient_queryPurchasesAsync(m_BillingClient, BillingClient.SkuType.SUBS, new BillingClient_QueryPurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(Purchase.PurchasesResult queryPurchases, Throwable error) {
                if (queryPurchases != null && queryPurchases.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    onPurchasesUpdated(queryPurchases.getBillingResult(), queryPurchases.getPurchasesList());

                BillingClient_queryPurchasesAsync(m_BillingClient, BillingClient.SkuType.INAPP, new BillingClient_QueryPurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(Purchase.PurchasesResult queryPurchases, Throwable error) {
                        if (queryPurchases != null) {
                            if (queryPurchases.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                onPurchasesUpdated(queryPurchases.getBillingResult(), queryPurchases.getPurchasesList());
                                // The cast selects the text overload of SetState, so any Purchase
                                // on the request is cleared.
                                request.SetState(KD_STORE_RESTORED, (String) null);
                            } else {
                                request.SetState(KD_STORE_FAILED, getResponseDesc(queryPurchases.getResponseCode()));
                            }
                        } else {
                            // The result is null only when the query threw an exception, so error
                            // is set here.
                            request.SetState(KD_STORE_FAILED, error.getLocalizedMessage());
                        }

                        m_Context.onRequestStateChanged(request);
                    }
                });
            }
        });

        // Stored under the null key as soon as the query is queued; the chained callbacks complete
        // this same object later.
        m_Requests.put(null, request);

        return request;
    }

    /*
     ******************
     * Google Billing *
     ******************
     */

    // implements BillingClientStateListener
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // A restore runs after setup no matter which result code setup reports.
        RestorePurchases();
    }

    // implements BillingClientStateListener
    @Override
    public void onBillingServiceDisconnected() {
    }

    // implements PurchasesUpdatedListener
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An OK code updates requests from the delivered purchases. Any other code fails or
        // cancels every request still waiting, because the error is not tied to one SKU.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null)
                    return;

                for (Purchase purchase : purchases) {
                    // Pending and unspecified purchases are skipped until they reach the PURCHASED
                    // state.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                        continue;

                    RequestImpl request = m_Requests.get(purchase.getSku());
                    // A purchase with no matching request, for example one found by a restore,
                    // gets a new request that starts as RESTORED.
                    if (request == null) {
                        request = new RequestImpl(purchase.getSku());
                        request.SetState(KD_STORE_RESTORED, purchase);
                        m_Requests.put(purchase.getSku(), request);
                    }

                    try {
                        // verifyPurchase checks the signature with the public key. Any throwable
                        // puts the request into an error state that carries the exception's
                        // message.
                        verifyPurchase(m_PublicKey, purchase.getOriginalJson(), purchase.getSignature());
                        // a still pending request becomes a new purchase, anything else a restored one
                        request.SetState(request.GetState() == -1 ? 0 : 2,
                            purchase);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        request.SetState(1, e.getLocalizedMessage());
                    }

                    // The request is reported after every purchased item, whether verification
                    // passed or failed.
                    m_Context.onRequestStateChanged(request);
                }
                break;
            default:
                // Only requests still in KD_STORE_PURCHASING are changed. Finished, restored and
                // failed requests keep their state.
                for (RequestImpl request : m_Requests.values()) {
                    // 処理中のデータのみチェック
                    if (request.GetState() != KD_STORE_PURCHASING)
                        continue;

                    switch (billingResult.getResponseCode()) {
                        case BillingClient.BillingResponseCode.USER_CANCELED:
                            // ユーザー操作でキャンセルされた場合
                            request.SetState(KD_STORE_CANCELED, getResponseDesc(billingResult.getResponseCode()));
                            break;
                        // An already-owned item gives the same FAILED state as the default case,
                        // with its own description text.
                        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                            // すでに購入済みの場合
                            request.SetState(KD_STORE_FAILED, getResponseDesc(billingResult.getResponseCode()));
                            break;
                        default:
                            request.SetState(KD_STORE_FAILED, getResponseDesc(billingResult.getResponseCode()));
                            break;
                    }

                    m_Context.onRequestStateChanged(request);
                }
                break;
        }
    }
}

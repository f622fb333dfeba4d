/*
 * Connects the game's native store layer to the ONE store in-app billing client. It connects on
 * construction, checks billing support, then serves product lookups, purchases, consumption and
 * purchase restore. Product details are fetched lazily: GetProduct throws KD_EAGAIN while a
 * one-at-a-time query list fills a product cache. Consume and purchase-history calls run through a
 * serial task queue, and each task's listener starts the next one when its callback ends. Receipts
 * waiting for consumption are saved in SharedPreferences and replayed once billing support is
 * confirmed. Purchase results come back through onActivityResult, using request codes drawn from a
 * fixed cycling range.
 */
package com.g5e.onestore;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASING;
import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASED;
import static com.g5e.KDNativeStore.Request.KD_STORE_FAILED;
import static com.g5e.KDNativeStore.Request.KD_STORE_RESTORED;
import static com.g5e.KDNativeStore.Request.KD_STORE_CANCELED;

public class KDStore implements KDNativeStore.Provider, KDNativeContext.OnResultListener {

    /**
     * Version number passed as the first argument of every PurchaseClient call in this class.
     */
    private static final int API_VERSION = 5;
    private static final String StoreLogID = "KDStore[ONEstore]";

    /**
     * Purchase activity request codes cycle through 2222 to 3332. onActivityResult ignores any
     * code outside that range, so results meant for other listeners pass through.
     */
    private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222;
    private static final int ACTIVITY_REQUEST_CODE_LAST = 3333;
    /**
     * Static, so it is shared by every instance. Starting at the upper bound makes the first
     * generateRequestId call wrap to 2222.
     */
    private static int m_RequestSerialNo = ACTIVITY_REQUEST_CODE_LAST;

    private static final int BILLING_STATE_NONE = 0;
    private static final int BILLING_STATE_AVAILABLE = 1;
    private static final int BILLING_STATE_UNAVAILABLE = 2;
    /**
     * Stays NONE until the billing-support check answers. GetProduct and RestorePurchases both
     * branch on it.
     */
    private int m_BillingStatus = BILLING_STATE_NONE;

    /**
     * A restore request made before the billing check finished. The check's outcome either queues
     * its query or fails it.
     */
    private RequestImpl m_PendedRestore = null;
    /**
     * Serial task queue. Element 0 is the task currently running, and its listener must call
     * OnDependentExecuteDone exactly once, or every later task waits.
     */
    private ArrayList<Runnable> m_DependentQueue = new ArrayList<>();
    private boolean m_IsDependentQueueActive = false;

    private final KDNativeStore.Context m_Context;
    private String m_PublicKey;
    private String m_AppID;
    /**
     * Product IDs waiting for details, in arrival order. Element 0 is the one whose query is in
     * flight.
     */
    private final ArrayList<String> m_ProductRequests = new ArrayList<>();
    /**
     * Cache of fetched details. A key mapped to null marks a product already known to be missing,
     * which GetProduct turns into KD_ENOENT.
     */
    private final Map<String, ProductImpl> m_Products = new HashMap<>();
    /**
     * Maps purchase request codes to their requests so onActivityResult can find them.
     */
    private final Map<Integer, RequestImpl> m_Requests = new HashMap<>();
    /**
     * Receipt JSON strings, used as keys, for purchases whose consumption is not yet confirmed.
     * They persist across restarts so consumption can be retried.
     */
    private final SharedPreferences m_UnfinishedPurchases;
    private PurchaseClient m_PurchaseClient;

    //region Basic Implementation

    public KDStore(KDNativeStore.Context _Context)
    {
        m_Context = _Context;

        // Private preferences file named after this class plus ".unfinished".
        m_UnfinishedPurchases = _Context.getNative().getActivity().
                getSharedPreferences(getClass().getName() + ".unfinished", android.content.Context.MODE_PRIVATE);

        JSONObject config = _Context.getConfig();
        if (config != null) {
            // optString yields an empty string for a missing key. With no config at all, both
            // fields stay null, and the null key is passed to the client below.
            m_PublicKey = config.optString("RSA_KEY");
            m_AppID = config.optString("PID");
        } else {
            Log.e(StoreLogID, "No config for ONEstore service");
        }

        m_PurchaseClient = new PurchaseClient(_Context.getNative().getActivity(), m_PublicKey);
        // Registered before connecting so that purchase activity results are routed here.
        _Context.getNative().onResultListeners.add(this);
        // The connection is asynchronous. onConnected starts the billing-support check, which
        // moves m_BillingStatus out of NONE.
        m_PurchaseClient.connect(new KDServiceConnectionListener(this));
    }

    @Override
    public void Close() {
        // Ends the client connection and stops receiving activity results.
        m_PurchaseClient.terminate();
        m_Context.getNative().onResultListeners.remove(this);
    }

    @Override
    public String GetTitle() {
        return "ONE Store";
    }

    @Override
    public String GetAppLink() {
        return "http://onesto.re/" + m_AppID;
    }

    //endregion

    //region Billing Implementation

    @Override
    public KDNativeStore.Product GetProduct(final String _ProductID) {
        // containsKey is needed because a cached null means the lookup already failed; a plain get
        // would treat that the same as an uncached ID.
        if (m_Products.containsKey(_ProductID)) {
            KDNativeStore.Product product = m_Products.get(_ProductID);
            if (product == null) {
                throw new KDNativeError(KDNativeError.KD_ENOENT);
            }
            return product;
        }
        if (m_BillingStatus == BILLING_STATE_NONE) {
            throw new KDNativeError(KDNativeError.KD_EAGAIN);
        }
        if (m_BillingStatus == BILLING_STATE_UNAVAILABLE) {
            throw new KDNativeError(KDNativeError.KD_ENOSYS);
        }
        // Example: GetProduct("a") adds "a" and the size becomes 1, so a query for [a] starts.
        // GetProduct("b") before that returns only adds "b". Both calls throw KD_EAGAIN, and the
        // listener queries "b" by itself once "a" is answered.
        if (!m_ProductRequests.contains(_ProductID)) {
            m_ProductRequests.add(_ProductID);
            if (m_ProductRequests.size() == 1) {
                // The clone holds exactly one ID here, because this branch runs only when the list
                // size is 1. The listener keeps that ID as its current one.
                m_PurchaseClient.queryProductsAsync(
                        API_VERSION, (ArrayList<String>) m_ProductRequests.clone(),
                        IapEnum.ProductType.ALL.getType(),
                        new KDQueryProductsListener(_ProductID, this));
            }
        }
        // Product details are still being queried
        throw new KDNativeError(KDNativeError.KD_EAGAIN);
    }

    @Override
    public KDNativeStore.Request BeginPurchase(final KDNativeStore.Product _Product) {
        // Codes are reused after wrapping, so an older entry with the same code in m_Requests is
        // replaced.
        int reqID = generateRequestId();
        RequestImpl request = new RequestImpl(_Product.GetID());
        m_Requests.put(reqID, request);
        String productType = IapEnum.ProductType.ALL.getType();
        // The request starts in KD_STORE_PURCHASING. The flow listener records the outcome, and
        // onActivityResult reports it.
        m_PurchaseClient.launchPurchaseFlowAsync(
                API_VERSION, m_Context.getNative().getActivity(), reqID,
                _Product.GetID(), "", productType, "", "",
                false, new KDPurchaseFlowListener(request, this));
        return request;
    }

    @Override
    public void FinishPurchase(final KDNativeStore.Request _PurchaseRequest, boolean _ConsumePurchase) {
        // GetReceipt is null unless the request was purchased or restored with data, so canceled
        // and failed requests return without consuming.
        final String receipt = _PurchaseRequest.GetReceipt();
        if (receipt == null) return;
        // Written with commit before consuming. If the consume never succeeds, the billing check
        // on the next connection replays it from this entry.
        m_UnfinishedPurchases.edit().putBoolean(receipt, true).commit();
        final KDStore store = this;
        // Runs through the serial queue; KDConsumeListener releases the queue in every callback.
        DependentExecute(new Runnable() {
            @Override
            public void run() {
                m_PurchaseClient.consumeAsync(
                        API_VERSION,
                        ((RequestImpl)_PurchaseRequest).GetPurchaseData(),
                        new KDConsumeListener(receipt, store));
            }
        });
    }

    @Override
    public KDNativeStore.Request RestorePurchases() {
        // Restore requests carry no product ID. Each restored purchase is reported as its own new
        // request.
        RequestImpl request = new RequestImpl(null);
        // Before the billing status is known, the request is parked, and a second call at that
        // point replaces the parked one. Otherwise the in-app query is queued, even when billing
        // is unavailable.
        if (m_BillingStatus == BILLING_STATE_NONE)
            m_PendedRestore = request;
        else {
            final RequestImpl pendedRequest = request;
            final KDStore store = this;
            DependentExecute(new Runnable() {
                @Override
                public void run() {
                    m_PurchaseClient.queryPurchasesAsync(
                            API_VERSION,
                            IapEnum.ProductType.IN_APP.getType(),
                            new KDQueryPurchaseListener(pendedRequest, store));
                }
            });
        }
        return request;
    }

    @Override
    public void onActivityResult(int _RequestCode, int _ResultCode, Intent _Data) {
        if (_RequestCode < ACTIVITY_REQUEST_CODE_FIRST ||
            _RequestCode >= ACTIVITY_REQUEST_CODE_LAST)
            return;
        RequestImpl request = m_Requests.get(_RequestCode);
        // A result for a purchase this store did not begin, e.g. after the process was recreated.
        if (request == null)
            return;
        try {
            // RESULT_OK hands the intent to the client for parsing. Any other result code counts
            // as a cancellation.
            if (_ResultCode == Activity.RESULT_OK) {
                m_PurchaseClient.handlePurchaseData(_Data);
            } else {
                request.SetState(KD_STORE_CANCELED,
                        m_Context.getString("purchase_canceled"));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            request.SetState(KD_STORE_FAILED, e.getLocalizedMessage());
        }
        // Reports the request after every branch. The flow listener only records state and never
        // reports it itself.
        m_Context.onRequestStateChanged(request);
    }

    private static int generateRequestId() {
        // Pre-increment, then wrap: from 3332 the next value is 3333, which resets to 2222, so
        // codes stay in [2222, 3332].
        ++m_RequestSerialNo;
        if (m_RequestSerialNo >= ACTIVITY_REQUEST_CODE_LAST)
            m_RequestSerialNo = ACTIVITY_REQUEST_CODE_FIRST;
        return m_RequestSerialNo;
    }

    private String GetErrorDescription(final IapResult _Result) {
        // Two outage results get localized text; every other result falls back to the enum's
        // toString.
        if (_Result == IapResult.RESULT_SERVICE_UNAVAILABLE) {
            return m_Context.getString("service_offline");
        } else if (_Result == IapResult.RESULT_BILLING_UNAVAILABLE) {
            return m_Context.getString("service_unavailable");
        }
        return _Result.toString();
    }

    /**
     * Rebuilds a PurchaseData from a stored receipt so it can be consumed again. The signature is
     * left empty and the whole JSON is kept as the purchase data. Returns null when the string is
     * not valid JSON, and callers skip such receipts.
     */
    private static PurchaseData CreatePurchaseDataFromReceipt(final String _Receipt) {
        try {
            JSONObject obj = new JSONObject(_Receipt);
            return PurchaseData.builder()
                    .orderId(obj.optString("orderId"))
                    .packageName(obj.optString("packageName"))
                    .productId(obj.optString("productId"))
                    .purchaseTime(obj.optLong("purchaseTime"))
                    .purchaseState(obj.optInt("purchaseState"))
                    .recurringState(obj.optInt("recurringState"))
                    .purchaseId(obj.optString("purchaseId"))
                    .developerPayload(obj.optString("developerPayload"))
                    .signature("")
                    .purchaseData(_Receipt)
                    .build();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    // Runs the next queued task once the current one has finished
    private void OnDependentExecuteDone() {
        // Removes the finished head task, then either clears the active flag or starts the next
        // task in the same call stack.
        m_DependentQueue.remove(0);
        if (m_DependentQueue.isEmpty())
            m_IsDependentQueueActive = false;
        else
            m_DependentQueue.get(0).run();
    }

    // Queues a task; it runs immediately only when no other task is active
    private void DependentExecute(final Runnable _Runner) {
        // The task is appended even when it runs at once, because OnDependentExecuteDone later
        // removes it as the head.
        m_DependentQueue.add(_Runner);
        if (m_IsDependentQueueActive)
            return;
        m_IsDependentQueueActive = true;
        _Runner.run();
    }

    //endregion

    //region Implementation classes

    static class ProductImpl extends KDNativeStore.Product
    {
        /**
         * Wraps the store's product details. Currency, icon and description return null, and the
         * reward amount is 0.
         */
        final ProductDetail m_Product;

        ProductImpl(final ProductDetail _Product) {
            m_Product = _Product;
        }

        @Override
        public Object GetNativeObject() {
            return m_Product;
        }

        @Override
        public String GetID() {
            return m_Product.getProductId();
        }

        @Override
        public String GetLocalizedTitle() {
            return m_Product.getTitle();
        }

        @Override
        public String GetLocalizedPrice() {
            return m_Product.getPrice();
        }

        @Override
        public String GetCurrencyCode() {
            return null;
        }

        @Override
        public String GetIconURL() {
            return null;
        }

        @Override
        public String GetLocalizedDescription() {
            return null;
        }

        @Override
        public int GetRewardAmount() {
            return 0;
        }
    }

    /**
     * Mutable state of one purchase or restore. Listeners update it, and the native layer reads it
     * through the Request interface.
     */
    static class RequestImpl extends KDNativeStore.Request {
        /**
         * New requests count as purchasing until a listener changes them.
         */
        private int m_State = KD_STORE_PURCHASING;
        private PurchaseData m_PurchaseData = null;
        private String m_Error = null;
        final String m_ProductID;

        RequestImpl(final String _ProductID) {
            m_ProductID = _ProductID;
        }

        void SetPurchaseData(final PurchaseData _Data) {
            m_PurchaseData = _Data;
        }

        PurchaseData GetPurchaseData() {
            return m_PurchaseData;
        }

        @Override
        public Object GetNativeObject() {
            return m_PurchaseData;
        }

        final void SetState(int _State, final String _Error) {
            m_State = _State;
            m_Error = _Error;
        }

        @Override
        public String GetOrderID() {
            if (m_PurchaseData == null)
                return null;
            return m_PurchaseData.getOrderId();
        }

        @Override
        public String GetProductID() {
            return m_ProductID;
        }

        @Override
        public String GetReceipt() {
            // Only completed purchases expose a receipt, and FinishPurchase relies on this to skip
            // other states.
            if (m_State == KD_STORE_PURCHASED || m_State == KD_STORE_RESTORED) {
                if (m_PurchaseData != null)
                    return m_PurchaseData.getPurchaseData();
            }
            return null;
        }

        @Override
        public int GetState() {
            return m_State;
        }

        @Override
        public String GetLocalizedError() {
            return m_Error;
        }
    }

    //endregion

    //region Purchase Listener Implementation

    private static class KDServiceConnectionListener implements PurchaseClient.ServiceConnectionListener
    {
        KDStore m_Store;

        KDServiceConnectionListener(final KDStore _Store) {
            m_Store = _Store;
        }

        @Override
        public void onConnected() {
            // Billing support is checked on each connection, and its listener sets
            // m_BillingStatus.
            m_Store.m_PurchaseClient.isBillingSupportedAsync(API_VERSION,
                    new KDBillingSupportedListener(m_Store));
        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onErrorNeedUpdateException() {
            // The client reports that it needs updating, so the install or update flow is
            // launched.
            PurchaseClient.launchUpdateOrInstallFlow(m_Store.m_Context.getNative().getActivity());
        }
    }

    private static class KDBillingSupportedListener implements PurchaseClient.BillingSupportedListener
    {
        private KDStore m_Store;

        KDBillingSupportedListener(final KDStore _Store) {
            m_Store = _Store;
        }

        /**
         * Marks billing unavailable and fails any parked restore, so its caller gets a final state
         * instead of waiting.
         */
        private void OnBillingUnavailable(final String _Reason) {
            m_Store.m_BillingStatus = BILLING_STATE_UNAVAILABLE;
            if (m_Store.m_PendedRestore == null)
                return;
            m_Store.m_PendedRestore.SetState(KD_STORE_FAILED, _Reason);
            m_Store.m_Context.onRequestStateChanged(m_Store.m_PendedRestore);
            m_Store.m_PendedRestore = null;
        }

        @Override
        public void onSuccess() {
            m_Store.m_BillingStatus = BILLING_STATE_AVAILABLE;

            // Replays consumption of each receipt left from earlier sessions, each as its own
            // queued task.
            for (String receipt : m_Store.m_UnfinishedPurchases.getAll().keySet()) {
                final PurchaseData data = CreatePurchaseDataFromReceipt(receipt);
                if (data == null)
                    continue;
                m_Store.DependentExecute(new Runnable() {
                    @Override
                    public void run() {
                        m_Store.m_PurchaseClient.consumeAsync(
                                API_VERSION, data,
                                new KDConsumeListener(receipt, m_Store));
                    }
                });
            }

            if (m_Store.m_PendedRestore == null) return;
            final RequestImpl request = m_Store.m_PendedRestore;

            // Queued after the replayed consumes, so restore results arrive after pending receipts
            // have been handled.
            m_Store.DependentExecute(new Runnable() {
                @Override
                public void run() {
                    m_Store.m_PurchaseClient.queryPurchasesAsync(
                            API_VERSION,
                            IapEnum.ProductType.IN_APP.getType(),
                            new KDQueryPurchaseListener(request, m_Store));
                }
            });
            // Cleared so the same request is not queued twice.
            m_Store.m_PendedRestore = null;
        }

        @Override
        public void onError(IapResult result) {
            Log.e(StoreLogID, "BillingSupportedListener - OnError: " + result.toString());
            // Only a temporarily unavailable service is retried; any other error marks billing as
            // unavailable.
            if (result != IapResult.RESULT_SERVICE_UNAVAILABLE) {
                OnBillingUnavailable(m_Store.GetErrorDescription(result));
                return;
            }
            final KDBillingSupportedListener listener = this;
            // Retries after 1000 ms with this same listener, repeating for as long as the result
            // stays service-unavailable. Handler() binds to the looper of the calling thread.
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    m_Store.m_PurchaseClient.isBillingSupportedAsync(API_VERSION, listener);
                }
            }, 1000);
        }

        @Override
        public void onErrorRemoteException() {
            OnBillingUnavailable(m_Store.m_Context.getString("service_unavailable"));
            Log.e(StoreLogID, "BillingSupportedListener RemoteException");
        }

        @Override
        public void onErrorSecurityException() {
            OnBillingUnavailable("Fatal error");
            Log.e(StoreLogID, "BillingSupportedListener SecurityException");
        }

        @Override
        public void onErrorNeedUpdateException() {
            OnBillingUnavailable("Need update or install ONEstore service");
            PurchaseClient.launchUpdateOrInstallFlow(m_Store.m_Context.getNative().getActivity());
        }
    }

    private static class KDQueryPurchaseListener implements PurchaseClient.QueryPurchaseListener
    {
        /**
         * One listener handles two phases, in-app purchases and then auto-renewing ones, before
         * the restore request is finished.
         */
        private RequestImpl m_Request;
        private KDStore m_Store;
        private boolean m_InAppTypeChecked = false;

        KDQueryPurchaseListener(RequestImpl _Request, KDStore _Store) {
            m_Request = _Request;
            m_Store = _Store;
        }

        /**
         * Each failure ends the restore request and releases the queue, so later tasks can still
         * run.
         */
        private void OnFail(final String _Reason) {
            m_Request.SetState(KD_STORE_FAILED, _Reason);
            m_Store.m_Context.onRequestStateChanged(m_Request);
            m_Store.OnDependentExecuteDone();
        }

        @Override
        public void onSuccess(List<PurchaseData> _PurchaseDataList, String _ProductType) {
            // Each owned purchase becomes its own restored request and is reported at once. The
            // original request only tracks overall completion.
            for (PurchaseData data : _PurchaseDataList) {
                RequestImpl request = new RequestImpl(data.getProductId());
                request.SetPurchaseData(data);
                request.SetState(KD_STORE_RESTORED, null);
                m_Store.m_Context.onRequestStateChanged(request);
            }
            // Second phase done: the restore request is reported as restored and the queue moves
            // on.
            if (m_InAppTypeChecked) {
                m_Request.SetState(KD_STORE_RESTORED, null);
                m_Store.m_Context.onRequestStateChanged(m_Request);
                m_Store.OnDependentExecuteDone();
                return;
            }
            // In-app purchases done, query subscriptions next
            m_InAppTypeChecked = true;
            final KDQueryPurchaseListener listener = this;
            // Queued while this task is still the active head, so it is only appended. The
            // following OnDependentExecuteDone removes the head and starts it.
            m_Store.DependentExecute(new Runnable() {
                @Override
                public void run() {
                    m_Store.m_PurchaseClient.queryPurchasesAsync(
                            API_VERSION, IapEnum.ProductType.AUTO.getType(), listener);
                }
            });
            m_Store.OnDependentExecuteDone();
        }

        @Override
        public void onErrorRemoteException() {
            OnFail(m_Store.m_Context.getString("service_unavailable"));
        }

        @Override
        public void onErrorSecurityException() {
            OnFail("Fatal error");
        }

        @Override
        public void onErrorNeedUpdateException() {
            OnFail(m_Store.m_Context.getString("service_unavailable"));
            PurchaseClient.launchUpdateOrInstallFlow(m_Store.m_Context.getNative().getActivity());
        }

        @Override
        public void onError(IapResult result) {
            Log.e(StoreLogID, "QueryPurchaseListener onError, " + result.toString());
            OnFail(m_Store.GetErrorDescription(result));
        }
    }

    private static class KDQueryProductsListener implements PurchaseClient.QueryProductsListener
    {
        /**
         * ID of the product whose details are in flight. It changes when the listener moves on to
         * the next waiting ID.
         */
        private String m_ProductID;
        private KDStore m_Store;

        KDQueryProductsListener(final String _ProductID, final KDStore _Store) {
            m_ProductID = _ProductID;
            m_Store = _Store;
        }

        /**
         * Queries the next waiting ID by itself, reusing this listener. It stops when nothing is
         * waiting, so a later GetProduct call starts a fresh query.
         */
        private void TryRequestNextProduct() {
            if (m_Store.m_ProductRequests.isEmpty()) {
                return;
            }
            m_ProductID = m_Store.m_ProductRequests.get(0);
            ArrayList<String> products = new ArrayList<>();
            products.add(m_ProductID);
            m_Store.m_PurchaseClient.queryProductsAsync(
                    API_VERSION, products, IapEnum.ProductType.ALL.getType(), this);
        }

        @Override
        public void onSuccess(List<ProductDetail> productDetails) {
            // Removed by value. An empty answer caches the ID as missing; otherwise each returned
            // detail is cached under its own ID.
            m_Store.m_ProductRequests.remove(m_ProductID);
            if (productDetails.size() == 0) {
                m_Store.m_Products.put(m_ProductID, null);
            }
            for (ProductDetail product : productDetails) {
                m_Store.m_Products.put(product.getProductId(), new ProductImpl(product));
            }
            TryRequestNextProduct();
        }

        @Override
        public void onErrorRemoteException() {
            // A remote error also caches the product as missing and moves on.
            m_Store.m_ProductRequests.remove(m_ProductID);
            m_Store.m_Products.put(m_ProductID, null);
            TryRequestNextProduct();
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(StoreLogID, "QueryProductsListener SecurityException");
            m_Store.m_ProductRequests.remove(m_ProductID);
            m_Store.m_Products.put(m_ProductID, null);
            TryRequestNextProduct();
        }

        @Override
        public void onErrorNeedUpdateException() {
            // Drops the ID without caching a result and without moving on to the next waiting ID.
            m_Store.m_ProductRequests.remove(m_ProductID);
            PurchaseClient.launchUpdateOrInstallFlow(m_Store.m_Context.getNative().getActivity());
        }

        @Override
        public void onError(IapResult result) {
            Log.e(StoreLogID, "QueryProductsListener " + m_ProductID + " onError: " + result.toString());
            m_Store.m_ProductRequests.remove(m_ProductID);
            // Only an unavailable item is cached as missing. Other errors leave the ID uncached,
            // so a later GetProduct can queue it again.
            if (result == IapResult.RESULT_ITEM_UNAVAILABLE) {
                m_Store.m_Products.put(m_ProductID, null);
            }
            TryRequestNextProduct();
        }
    }

    private static class KDConsumeListener implements PurchaseClient.ConsumeListener
    {
        /**
         * Consumes one receipt. Every callback releases the serial queue, and the receipt stays in
         * m_UnfinishedPurchases unless the outcome is final.
         */
        private String m_Receipt;
        private KDStore m_Store;

        KDConsumeListener(final String _Receipt, final KDStore _Store) {
            m_Receipt = _Receipt;
            m_Store = _Store;
        }

        @Override
        public void onSuccess(PurchaseData purchaseData) {
            // Consumption is confirmed, so the receipt no longer needs replaying.
            m_Store.m_UnfinishedPurchases.edit().remove(m_Receipt).commit();
            m_Store.OnDependentExecuteDone();
        }

        @Override
        public void onErrorRemoteException() {
            // The receipt is kept for replay at the next billing check.
            Log.e(StoreLogID, "ConsumeListener RemoteException");
            m_Store.OnDependentExecuteDone();
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(StoreLogID, "ConsumeListener SecurityException");
            // Security errors also drop the receipt, so it is not replayed.
            m_Store.m_UnfinishedPurchases.edit().remove(m_Receipt).commit();
            m_Store.OnDependentExecuteDone();
        }

        @Override
        public void onErrorNeedUpdateException() {
            m_Store.OnDependentExecuteDone();
            PurchaseClient.launchUpdateOrInstallFlow(m_Store.m_Context.getNative().getActivity());
        }

        @Override
        public void onError(IapResult result) {
            Log.e(StoreLogID, "ConsumeListener onError, " + result.toString());
            // Released first, so other queued tasks can proceed during the delay below.
            m_Store.OnDependentExecuteDone();
            // The store no longer reports the item as owned, so the stored receipt is dropped.
            if (result == IapResult.RESULT_ITEM_NOT_OWNED) {
                m_Store.m_UnfinishedPurchases.edit().remove(m_Receipt).commit();
                return;
            }
            // Other errors keep the receipt for the next billing check and do not retry now.
            if (result != IapResult.RESULT_SERVICE_UNAVAILABLE) {
                return;
            }
            // Service temporarily unavailable: retry the consume later
            final PurchaseData data = CreatePurchaseDataFromReceipt(m_Receipt);
            if (data == null)
                return;
            final KDConsumeListener listener = this;
            // After 1000 ms the consume is queued again with this listener, whose callbacks
            // release the queue once more.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            m_Store.DependentExecute(new Runnable() {
                                @Override
                                public void run() {
                                    m_Store.m_PurchaseClient.consumeAsync(API_VERSION, data, listener);
                                }
                            });
                        }
                    }, 1000);
        }
    }

    private static class KDPurchaseFlowListener implements PurchaseClient.PurchaseFlowListener
    {
        /**
         * Only records the outcome on the request; onActivityResult reports it.
         */
        private RequestImpl m_Request;
        private KDStore m_Store;

        KDPurchaseFlowListener(final RequestImpl _Request, final KDStore _Store) {
            m_Request = _Request;
            m_Store = _Store;
        }

        @Override
        public void onSuccess(PurchaseData purchaseData) {
            m_Request.SetPurchaseData(purchaseData);
            m_Request.SetState(KD_STORE_PURCHASED, null);
        }

        @Override
        public void onError(IapResult result) {
            // User cancellation is kept separate from failure, so callers can tell the two apart.
            if (result == IapResult.RESULT_USER_CANCELED) {
                m_Request.SetState(KD_STORE_CANCELED,
                        m_Store.m_Context.getString("purchase_canceled")
                );
            } else {
                m_Request.SetState(KD_STORE_FAILED,
                        m_Store.GetErrorDescription(result));
            }
        }

        @Override
        public void onErrorRemoteException() {
            m_Request.SetState(KD_STORE_FAILED,
                    m_Store.m_Context.getString("service_unavailable")
            );
        }

        @Override
        public void onErrorSecurityException() {
            m_Request.SetState(KD_STORE_FAILED, "Fatal error");
        }

        @Override
        public void onErrorNeedUpdateException() {
            m_Request.SetState(KD_STORE_FAILED,
                    "Need update or install ONEstore service"
            );
            PurchaseClient.launchUpdateOrInstallFlow(m_Store.m_Context.getNative().getActivity());
        }
    }

    //endregion
}

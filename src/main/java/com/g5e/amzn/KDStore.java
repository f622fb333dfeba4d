/*
 * Connects the game's native store interface to Amazon's in-app purchasing service. Each store
 * operation starts an asynchronous PurchasingService call, and the results come back later through
 * the PurchasingListener callbacks on this same object. Three collections hold the shared state:
 * SKUs with a product query in flight, cached product results keyed by SKU, and request objects
 * keyed by the service's RequestId so that each callback can find the request it completes.
 * Callers poll GetProduct until it stops throwing KD_EAGAIN, and they learn about purchase and
 * restore progress through the context's request-state notifications.
 */
package com.g5e.amzn;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.CoinsReward;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASING;
import static com.g5e.KDNativeStore.Request.KD_STORE_PURCHASED;
import static com.g5e.KDNativeStore.Request.KD_STORE_FAILED;
import static com.g5e.KDNativeStore.Request.KD_STORE_RESTORED;
import static com.g5e.KDNativeStore.Request.KD_STORE_CANCELED;

public class KDStore implements KDNativeStore.Provider, PurchasingListener {

    /**
     * Supplies the activity, localized strings and the onRequestStateChanged notifications that
     * report every request update.
     */
    private final KDNativeStore.Context context;

    /**
     * SKUs whose product data was requested but not yet answered; this stops GetProduct from
     * sending a second query for the same SKU.
     */
    final Set<String> m_ProductRequests = new HashSet<String>();
    /**
     * A key with a null value means the service reported the SKU unavailable, which GetProduct
     * turns into KD_ENOENT; an absent key means the SKU is still unknown.
     */
    final Map<String, ProductImpl> m_Products = new HashMap<String, ProductImpl>();
    /**
     * Requests keyed by the RequestId returned from purchase or getPurchaseUpdates, so response
     * callbacks can find and update the object the caller already holds.
     */
    final Map<RequestId, RequestImpl> m_Requests = new HashMap<RequestId, RequestImpl>();

    public KDStore(final KDNativeStore.Context context) {
        this.context = context;
        // Registering this object makes the service deliver all the response callbacks below to
        // this instance.
        PurchasingService.registerListener(context.getNative().getActivity(), this);
    }

    @Override
    public void Close() {
    }

    @Override
    public String GetTitle() {
        return "Amazon Appstore";
    }

    @Override
    public String GetAppLink() {
        // The link is built from this app's own package name.
        return "http://www.amazon.com/gp/mas/dl/android?p=" + context.getNative().getActivity().getPackageName();
    }

    /**
     * Has three outcomes: a cached product, KD_ENOENT for an unavailable SKU, or KD_EAGAIN while
     * the answer is pending. For example, the first call for "gold" sends one query and throws
     * KD_EAGAIN; later calls throw KD_EAGAIN without querying again; once onProductDataResponse
     * has run, the call returns the product or throws KD_ENOENT.
     */
    @Override
    public KDNativeStore.Product GetProduct(final String productID) {
        if (!m_Products.containsKey(productID)) {
            if (!m_ProductRequests.contains(productID)) {
                Set<String> productIds = new HashSet<String>();
                productIds.add(productID);

                PurchasingService.getProductData(productIds);
                m_ProductRequests.add(productID);
            }
            throw new KDNativeError(KDNativeError.KD_EAGAIN);
        }

        KDNativeStore.Product product = m_Products.get(productID);
        // The key exists but holds null, which only happens for SKUs the service listed as
        // unavailable.
        if (product == null)
            throw new KDNativeError(KDNativeError.KD_ENOENT);

        return product;
    }

    @Override
    public KDNativeStore.Request BeginPurchase(final KDNativeStore.Product product) {
        // The request stays in KD_STORE_PURCHASING until onPurchaseResponse finds it again through
        // this RequestId.
        RequestId requestId = PurchasingService.purchase(product.GetID());
        RequestImpl request = new RequestImpl(product.GetID());
        m_Requests.put(requestId, request);
        return request;
    }

    @Override
    public void FinishPurchase(final KDNativeStore.Request purchaseRequest, boolean consumePurchase) {
        final String receiptString = purchaseRequest.GetReceipt();
        // GetReceipt returns null in every state except PURCHASED and RESTORED, so failed or
        // canceled requests are ignored here.
        if (receiptString == null)
            return;

        try {
            JSONObject jsonReceipt = new JSONObject(receiptString);
            String receiptId = jsonReceipt.optString("receiptId", null);

            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
        } catch (Throwable e) {
            e.printStackTrace();
            throw new KDNativeError(KDNativeError.KD_ENO_DATA);
        }
    }

    @Override
    public KDNativeStore.Request RestorePurchases() {
        // onPurchaseUpdatesResponse completes this request, asking for later pages itself.
        RequestImpl request = new RequestImpl(null);
        // Passing true asks for the full purchase history rather than only the changes since the
        // last query.
        m_Requests.put(PurchasingService.getPurchaseUpdates(true), request);
        return request;
    }

    /**
     * Wraps the service's Product and passes its fields through to the native product interface.
     */
    static class ProductImpl extends KDNativeStore.Product
    {
        final Product m_item;

        ProductImpl(final Product item) {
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
            return m_item.getSmallIconUrl();
        }

        @Override
        public int GetRewardAmount() {
            // A product without a coins reward reports 0.
            CoinsReward coinsReward = m_item.getCoinsReward();
            if (coinsReward != null)
                return coinsReward.getAmount();
            return 0;
        }

        @Override
        public String GetCurrencyCode() {
            return null;
        }
    }

    /**
     * Starts in KD_STORE_PURCHASING; SetState always replaces the state and the text together.
     */
    static class RequestImpl extends KDNativeStore.Request
    {
        private int m_state = KD_STORE_PURCHASING;
        private String m_error = null;

        final String m_productId;

        RequestImpl(final String productId) {
            m_productId = productId;
        }

        /**
         * Returns the text field, which holds the receipt JSON in the success states.
         */
        @Override
        public Object GetNativeObject() { return m_error; }

        @Override
        public String GetOrderID() throws JSONException {
            // Reads receiptId from the JSON built by receiptToString, so it is only meaningful in
            // the PURCHASED or RESTORED states.
            return new JSONObject(GetReceipt()).getString("receiptId");
        }

        @Override
        public String GetProductID() {
            return m_productId;
        }

        // In the success states m_error holds the receipt JSON
        @Override
        public String GetReceipt() {
            switch (m_state) {
                case KD_STORE_PURCHASED:
                case KD_STORE_RESTORED:
                    return m_error;
                default:
                    return null;
            }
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
        }
    }

    /**
     * Stores each returned product and marks each unavailable SKU with null. Removing the SKU from
     * the pending set lets GetProduct give a final answer instead of KD_EAGAIN.
     */
    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        Map<String, Product> productMap = response.getProductData();
        for (Map.Entry<String, Product> productEntry : productMap.entrySet()) {
            final String sku = productEntry.getKey();
            m_Products.put(sku, new ProductImpl(productEntry.getValue()));
            m_ProductRequests.remove(sku);
        }

        for (String sku : response.getUnavailableSkus()) {
            m_Products.put(sku, null);
            m_ProductRequests.remove(sku);
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        RequestId requestId = response.getRequestId();
        // A response with no recorded request gets a new one, named after the SKU in its receipt.
        if (!m_Requests.containsKey(requestId))
            m_Requests.put(requestId, new RequestImpl(response.getReceipt().getSku()));

        RequestImpl request = m_Requests.get(requestId);
        // The old state is kept so that listeners are only notified when the state actually
        // changes.
        int oldState = request.GetState();

        PurchaseResponse.RequestStatus requestStatus = response.getRequestStatus();
        // SUCCESSFUL becomes PURCHASED with the receipt JSON, ALREADY_PURCHASED becomes FAILED
        // with a fixed message, and every other status becomes CANCELED with the localized
        // "purchase_canceled" text.
        switch (requestStatus) {
            case SUCCESSFUL:
                request.SetState(KD_STORE_PURCHASED,
                    receiptToString(response.getReceipt(), response.getUserData())
                );
                break;
            case ALREADY_PURCHASED:
                request.SetState(KD_STORE_FAILED, "Failure to purchase since item is already owned");
                break;
            case FAILED:
            case INVALID_SKU:
            case NOT_SUPPORTED:
            default:
                request.SetState(KD_STORE_CANCELED, context.getString("purchase_canceled"));
                break;
        }

        if (oldState != request.GetState())
            context.onRequestStateChanged(request);
    }

    /**
     * Reports each receipt in a page as its own RESTORED request, while the request returned by
     * RestorePurchases stays open across pages.
     */
    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        RequestId requestId = response.getRequestId();
        if (!m_Requests.containsKey(requestId))
            m_Requests.put(requestId, new RequestImpl(null));

        RequestImpl request = m_Requests.get(requestId);

        PurchaseUpdatesResponse.RequestStatus requestStatus = response.getRequestStatus();
        switch (requestStatus) {
            case SUCCESSFUL:
                for (Receipt receipt : response.getReceipts()) {
                    // Canceled receipts are not reported as restored.
                    if (receipt.isCanceled())
                        continue;

                    RequestImpl successRequest = new RequestImpl(receipt.getSku());
                    successRequest.SetState(KD_STORE_RESTORED,
                        receiptToString(receipt, response.getUserData()));
                    context.onRequestStateChanged(successRequest);
                }

                // When more pages exist, the same request object is re-keyed under the RequestId
                // of the next page query, so the next callback continues it without creating a new
                // one.
                if (response.hasMore()) {
                    m_Requests.remove(requestId);
                    m_Requests.put(PurchasingService.getPurchaseUpdates(false), request);
                } else {
                    // On the last page the restore is marked complete with no receipt text. As a
                    // result, GetReceipt returns null and FinishPurchase ignores it.
                    request.SetState(KD_STORE_RESTORED,
                        null);
                }
                break;
            case FAILED:
            default:
                request.SetState(KD_STORE_CANCELED, context.getString("purchase_canceled"));
                break;
        }

        // A package name ending in ".amzn.full" produces an extra RESTORED request for the product
        // "<package>.unlock" on every response, including failed ones. For example,
        // "a.b.amzn.full" yields "a.b.amzn.full.unlock".
        if (context.getNative().getActivity().getPackageName().endsWith(".amzn.full")) {
            RequestImpl unlockRequest = new RequestImpl(context.getNative().getActivity().getPackageName() + ".unlock");
            unlockRequest.SetState(KD_STORE_RESTORED, null);
            context.onRequestStateChanged(unlockRequest);
        }
        // Called once per page, so listeners may see the main request several times; it reaches
        // RESTORED or CANCELED only on the last page or on failure.
        context.onRequestStateChanged(request);
    }

    /**
     * Builds the receipt JSON by text formatting. For example, non-sandbox mode with user "u1",
     * SKU "gold" and receipt "r1" gives
     * {"iapVersion":"2.0","sandbox":false,"userId":"u1","productId":"gold","receiptId":"r1"}.
     */
    private String receiptToString(Receipt receipt, UserData userData) {
        if (receipt == null)
            return null;

        return String.format("{\"iapVersion\":\"2.0\",\"sandbox\":%s,\"userId\":\"%s\",\"productId\":\"%s\",\"receiptId\":\"%s\"}",
                String.valueOf(PurchasingService.IS_SANDBOX_MODE), userData.getUserId(),
                receipt.getSku(), receipt.getReceiptId());
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        // no-op
    }
}

// Stand-in for Google Play Billing 3.x (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    private final String m_OriginalJson;
    private final String m_Signature;
    private final JSONObject m_Json;

    public Purchase(String originalJson, String signature) throws JSONException {
        m_OriginalJson = originalJson;
        m_Signature = signature;
        m_Json = new JSONObject(originalJson);
    }

    public String getSku() { return m_Json.optString("productId"); }
    public String getOrderId() { return m_Json.optString("orderId"); }
    public String getPurchaseToken() { return m_Json.optString("purchaseToken", m_Json.optString("token", null)); }
    public String getOriginalJson() { return m_OriginalJson; }
    public String getSignature() { return m_Signature; }

    public int getPurchaseState() {
        // The service's purchaseState 4 is pending; any other value reads as purchased.
        return m_Json.optInt("purchaseState", 0) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult m_BillingResult;
        private final List<Purchase> m_PurchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            m_BillingResult = billingResult;
            m_PurchasesList = purchasesList;
        }

        public int getResponseCode() { return m_BillingResult.getResponseCode(); }
        public BillingResult getBillingResult() { return m_BillingResult; }
        public List<Purchase> getPurchasesList() { return m_PurchasesList; }
    }
}

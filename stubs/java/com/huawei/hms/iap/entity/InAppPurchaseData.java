// Stand-in for Huawei In-App Purchases (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {
    private final JSONObject m_Json;

    public InAppPurchaseData(String json) throws JSONException {
        m_Json = new JSONObject(json);
    }

    public String getProductId() { return m_Json.optString("productId"); }
    public String getOrderID() { return m_Json.optString("orderId"); }
    public String getPurchaseToken() { return m_Json.optString("purchaseToken"); }
}

// Stand-in for Huawei In-App Purchases (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseReq {
    private String m_PurchaseToken;

    public void setPurchaseToken(String purchaseToken) { m_PurchaseToken = purchaseToken; }
    public String getPurchaseToken() { return m_PurchaseToken; }
}

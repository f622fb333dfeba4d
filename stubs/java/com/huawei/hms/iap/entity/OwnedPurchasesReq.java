// Stand-in for Huawei In-App Purchases (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {
    private int m_PriceType;
    private String m_ContinuationToken;

    public void setPriceType(int priceType) { m_PriceType = priceType; }
    public int getPriceType() { return m_PriceType; }
    public void setContinuationToken(String continuationToken) { m_ContinuationToken = continuationToken; }
    public String getContinuationToken() { return m_ContinuationToken; }
}

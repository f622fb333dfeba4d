// Stand-in for Huawei In-App Purchases (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.huawei.hms.iap.entity;

public class PurchaseIntentReq {
    private String m_ProductId;
    private int m_PriceType;

    public void setProductId(String productId) { m_ProductId = productId; }
    public String getProductId() { return m_ProductId; }
    public void setPriceType(int priceType) { m_PriceType = priceType; }
    public int getPriceType() { return m_PriceType; }
}

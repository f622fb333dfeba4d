// Stand-in for Huawei In-App Purchases (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.huawei.hms.iap.entity;

/** A product that the stand-in makes from its id: named with the id, with no price known. */
public class ProductInfo {
    private final String m_ProductId;

    public ProductInfo(String productId) {
        m_ProductId = productId;
    }

    public String getProductId() { return m_ProductId; }
    public String getProductName() { return m_ProductId; }
    public String getProductDesc() { return ""; }
    public String getPrice() { return ""; }
    public String getCurrency() { return ""; }
    public String getSubPeriod() { return ""; }
}

// Stand-in for Huawei In-App Purchases (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.huawei.hms.iap.entity;

public class ProductInfo {
    private final String m_ProductId;
    private final String m_ProductName;
    private final String m_ProductDesc;
    private final String m_Price;
    private final String m_Currency;
    private final String m_SubPeriod;

    public ProductInfo(String productId, String productName, String productDesc, String price, String currency, String subPeriod) {
        m_ProductId = productId;
        m_ProductName = productName;
        m_ProductDesc = productDesc;
        m_Price = price;
        m_Currency = currency;
        m_SubPeriod = subPeriod;
    }

    public String getProductId() { return m_ProductId; }
    public String getProductName() { return m_ProductName; }
    public String getProductDesc() { return m_ProductDesc; }
    public String getPrice() { return m_Price; }
    public String getCurrency() { return m_Currency; }
    public String getSubPeriod() { return m_SubPeriod; }
}

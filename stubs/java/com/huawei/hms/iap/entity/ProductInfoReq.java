// Stand-in for Huawei In-App Purchases (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoReq {
    private int m_PriceType;
    private List<String> m_ProductIds;

    public void setPriceType(int priceType) { m_PriceType = priceType; }
    public int getPriceType() { return m_PriceType; }
    public void setProductIds(List<String> productIds) { m_ProductIds = productIds; }
    public List<String> getProductIds() { return m_ProductIds; }
}

// Stand-in for Huawei In-App Purchases (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoResult {
    private final List<ProductInfo> m_ProductInfoList;

    public ProductInfoResult(List<ProductInfo> productInfoList) {
        m_ProductInfoList = productInfoList;
    }

    public List<ProductInfo> getProductInfoList() { return m_ProductInfoList; }
}

// Stand-in for the ONE store In-App Purchase API (a billing service that cannot be had here); it
// answers unpaid, asynchronously on the main thread, and logs what it is handed.
package com.onestore.iap.api;

public class ProductDetail {
    private final String m_ProductId;
    private final String m_Title;
    private final String m_Price;

    public ProductDetail(String productId, String title, String price) {
        m_ProductId = productId;
        m_Title = title;
        m_Price = price;
    }

    public String getProductId() { return m_ProductId; }
    public String getTitle() { return m_Title; }
    public String getPrice() { return m_Price; }
}

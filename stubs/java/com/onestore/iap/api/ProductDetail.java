// Stand-in for the ONE store In-App Purchase API (a billing service that cannot be had here); it
// answers unpaid, asynchronously on the main thread, and logs what it is handed.
package com.onestore.iap.api;

/** A product that the stand-in makes from its id: titled with the id, with no price known. */
public class ProductDetail {
    private final String m_ProductId;

    public ProductDetail(String productId) {
        m_ProductId = productId;
    }

    public String getProductId() { return m_ProductId; }
    public String getTitle() { return m_ProductId; }
    public String getPrice() { return ""; }
}

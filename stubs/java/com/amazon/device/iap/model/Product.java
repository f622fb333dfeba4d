// Stand-in for the Amazon In-App Purchasing API (a billing service that cannot be had here); it
// answers unpaid, asynchronously on the main thread, and logs what it is handed.
package com.amazon.device.iap.model;

/** A product that the stand-in makes from its SKU: titled with the SKU, with no price or reward known. */
public final class Product {
    private final String m_Sku;

    public Product(String sku) {
        m_Sku = sku;
    }

    public String getSku() { return m_Sku; }
    public String getTitle() { return m_Sku; }
    public String getDescription() { return ""; }
    public String getPrice() { return ""; }
    public String getSmallIconUrl() { return ""; }
    public CoinsReward getCoinsReward() { return null; }
}

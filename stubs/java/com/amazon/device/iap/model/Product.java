// Stand-in for the Amazon In-App Purchasing API (a billing service that cannot be had here); it
// answers unpaid, asynchronously on the main thread, and logs what it is handed.
package com.amazon.device.iap.model;

public final class Product {
    private final String m_Sku;
    private final String m_Title;
    private final String m_Description;
    private final String m_Price;
    private final String m_SmallIconUrl;
    private final CoinsReward m_CoinsReward;

    public Product(String sku, String title, String description, String price, String smallIconUrl, CoinsReward coinsReward) {
        m_Sku = sku;
        m_Title = title;
        m_Description = description;
        m_Price = price;
        m_SmallIconUrl = smallIconUrl;
        m_CoinsReward = coinsReward;
    }

    public String getSku() { return m_Sku; }
    public String getTitle() { return m_Title; }
    public String getDescription() { return m_Description; }
    public String getPrice() { return m_Price; }
    public String getSmallIconUrl() { return m_SmallIconUrl; }
    public CoinsReward getCoinsReward() { return m_CoinsReward; }
}

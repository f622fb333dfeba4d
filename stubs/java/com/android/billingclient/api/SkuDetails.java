// Stand-in for Google Play Billing 3.x (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.android.billingclient.api;

/** A product that the stand-in makes from its id: titled with the id, with no price known. */
public final class SkuDetails {
    private final String m_Sku;

    SkuDetails(String sku) {
        m_Sku = sku;
    }

    public String getSku() { return m_Sku; }
    public String getTitle() { return m_Sku; }
    public String getDescription() { return ""; }
    public String getPrice() { return ""; }
    public String getIconUrl() { return ""; }
    public String getPriceCurrencyCode() { return ""; }
}

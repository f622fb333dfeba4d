// Stand-in for the Amazon In-App Purchasing API (a billing service that cannot be had here); it
// answers unpaid, asynchronously on the main thread, and logs what it is handed.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
    private final Map<String, Product> m_ProductData;
    private final Set<String> m_UnavailableSkus;

    public ProductDataResponse(Map<String, Product> productData, Set<String> unavailableSkus) {
        m_ProductData = productData;
        m_UnavailableSkus = unavailableSkus;
    }

    public Map<String, Product> getProductData() { return m_ProductData; }
    public Set<String> getUnavailableSkus() { return m_UnavailableSkus; }
}

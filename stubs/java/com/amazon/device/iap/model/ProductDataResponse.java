// Stand-in for the Amazon In-App Purchasing API (a billing service that cannot be had here); it
// answers unpaid, asynchronously on the main thread, and logs what it is handed.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId m_RequestId;
    private final RequestStatus m_Status;
    private final Map<String, Product> m_ProductData;
    private final Set<String> m_UnavailableSkus;

    public ProductDataResponse(RequestId requestId, RequestStatus status, Map<String, Product> productData, Set<String> unavailableSkus) {
        m_RequestId = requestId;
        m_Status = status;
        m_ProductData = productData;
        m_UnavailableSkus = unavailableSkus;
    }

    public RequestId getRequestId() { return m_RequestId; }
    public RequestStatus getRequestStatus() { return m_Status; }
    public Map<String, Product> getProductData() { return m_ProductData; }
    public Set<String> getUnavailableSkus() { return m_UnavailableSkus; }
}

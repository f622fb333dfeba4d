// Stand-in for the Amazon In-App Purchasing API (a billing service that cannot be had here); it
// answers unpaid, asynchronously on the main thread, and logs what it is handed.
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestId m_RequestId;
    private final RequestStatus m_Status;
    private final UserData m_UserData;
    private final List<Receipt> m_Receipts;
    private final boolean m_HasMore;

    public PurchaseUpdatesResponse(RequestId requestId, RequestStatus status, UserData userData, List<Receipt> receipts, boolean hasMore) {
        m_RequestId = requestId;
        m_Status = status;
        m_UserData = userData;
        m_Receipts = receipts;
        m_HasMore = hasMore;
    }

    public RequestId getRequestId() { return m_RequestId; }
    public RequestStatus getRequestStatus() { return m_Status; }
    public UserData getUserData() { return m_UserData; }
    public List<Receipt> getReceipts() { return m_Receipts; }
    public boolean hasMore() { return m_HasMore; }
}

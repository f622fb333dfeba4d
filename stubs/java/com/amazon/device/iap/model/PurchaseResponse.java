// Stand-in for the Amazon In-App Purchasing API (a billing service that cannot be had here); it
// answers unpaid, asynchronously on the main thread, and logs what it is handed.
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final RequestId m_RequestId;
    private final RequestStatus m_Status;
    private final UserData m_UserData;
    private final Receipt m_Receipt;

    public PurchaseResponse(RequestId requestId, RequestStatus status, UserData userData, Receipt receipt) {
        m_RequestId = requestId;
        m_Status = status;
        m_UserData = userData;
        m_Receipt = receipt;
    }

    public RequestId getRequestId() { return m_RequestId; }
    public RequestStatus getRequestStatus() { return m_Status; }
    public UserData getUserData() { return m_UserData; }
    public Receipt getReceipt() { return m_Receipt; }
}

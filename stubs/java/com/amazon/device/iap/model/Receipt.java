// Stand-in for the Amazon In-App Purchasing API (a billing service that cannot be had here); it
// answers unpaid, asynchronously on the main thread, and logs what it is handed.
package com.amazon.device.iap.model;

public final class Receipt {
    private final String m_ReceiptId;
    private final String m_Sku;
    private final boolean m_Canceled;

    public Receipt(String receiptId, String sku, boolean canceled) {
        m_ReceiptId = receiptId;
        m_Sku = sku;
        m_Canceled = canceled;
    }

    public String getReceiptId() { return m_ReceiptId; }
    public String getSku() { return m_Sku; }
    public boolean isCanceled() { return m_Canceled; }
}

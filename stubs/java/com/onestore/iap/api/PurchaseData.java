// Stand-in for the ONE store In-App Purchase API (a billing service that cannot be had here); it
// answers unpaid, asynchronously on the main thread, and logs what it is handed.
package com.onestore.iap.api;

public class PurchaseData {
    private String m_OrderId;
    private String m_ProductId;
    private String m_PurchaseId;
    private String m_PurchaseData;

    public static Builder builder() {
        return new Builder();
    }

    public String getOrderId() { return m_OrderId; }
    public String getProductId() { return m_ProductId; }
    public String getPurchaseId() { return m_PurchaseId; }
    public String getPurchaseData() { return m_PurchaseData; }

    public static class Builder {
        private final PurchaseData m_Data = new PurchaseData();

        public Builder orderId(String value) { m_Data.m_OrderId = value; return this; }
        public Builder packageName(String value) { return this; }
        public Builder productId(String value) { m_Data.m_ProductId = value; return this; }
        public Builder purchaseTime(long value) { return this; }
        public Builder purchaseState(int value) { return this; }
        public Builder recurringState(int value) { return this; }
        public Builder purchaseId(String value) { m_Data.m_PurchaseId = value; return this; }
        public Builder developerPayload(String value) { return this; }
        public Builder signature(String value) { return this; }
        public Builder purchaseData(String value) { m_Data.m_PurchaseData = value; return this; }
        public PurchaseData build() { return m_Data; }
    }
}

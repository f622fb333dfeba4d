// Stand-in for Google Play Billing 3.x (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    String m_PurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() { return m_PurchaseToken; }

    public static final class Builder {
        private final AcknowledgePurchaseParams m_Params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) { m_Params.m_PurchaseToken = purchaseToken; return this; }
        public AcknowledgePurchaseParams build() { return m_Params; }
    }
}

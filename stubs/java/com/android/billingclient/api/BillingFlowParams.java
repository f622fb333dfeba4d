// Stand-in for Google Play Billing 3.x (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.android.billingclient.api;

public final class BillingFlowParams {
    SkuDetails m_SkuDetails;
    String m_OldSku;

    public static Builder newBuilder() {
        return new Builder();
    }

    public SkuDetails getSkuDetails() { return m_SkuDetails; }
    public String getOldSku() { return m_OldSku; }

    public static final class Builder {
        private final BillingFlowParams m_Params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) { m_Params.m_SkuDetails = skuDetails; return this; }

        public Builder setOldSku(String oldSku, String purchaseToken) {
            m_Params.m_OldSku = oldSku;
            return this;
        }

        public BillingFlowParams build() { return m_Params; }
    }
}

// Stand-in for Google Play Billing 3.x (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
    String m_Type;
    List<String> m_Skus;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSkuType() { return m_Type; }
    public List<String> getSkusList() { return m_Skus; }

    public static final class Builder {
        private final SkuDetailsParams m_Params = new SkuDetailsParams();

        public Builder setType(String type) { m_Params.m_Type = type; return this; }
        public Builder setSkusList(List<String> skus) { m_Params.m_Skus = skus; return this; }
        public SkuDetailsParams build() { return m_Params; }
    }
}

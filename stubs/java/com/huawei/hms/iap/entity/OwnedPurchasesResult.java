// Stand-in for Huawei In-App Purchases (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.huawei.hms.iap.entity;

import java.util.List;

public class OwnedPurchasesResult {
    private final List<String> m_InAppPurchaseDataList;
    private final String m_ContinuationToken;

    public OwnedPurchasesResult(List<String> inAppPurchaseDataList, String continuationToken) {
        m_InAppPurchaseDataList = inAppPurchaseDataList;
        m_ContinuationToken = continuationToken;
    }

    public List<String> getInAppPurchaseDataList() { return m_InAppPurchaseDataList; }
    public String getContinuationToken() { return m_ContinuationToken; }
}

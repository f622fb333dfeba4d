// Stand-in for Huawei In-App Purchases (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.huawei.hms.iap.entity;

public class PurchaseResultInfo {
    private final int m_ReturnCode;
    private final String m_InAppPurchaseData;

    public PurchaseResultInfo(int returnCode, String inAppPurchaseData) {
        m_ReturnCode = returnCode;
        m_InAppPurchaseData = inAppPurchaseData;
    }

    public int getReturnCode() { return m_ReturnCode; }
    public String getInAppPurchaseData() { return m_InAppPurchaseData; }
}

// Stand-in for Huawei In-App Purchases (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class PurchaseIntentResult {
    private final Status m_Status;

    public PurchaseIntentResult(Status status) {
        m_Status = status;
    }

    public Status getStatus() { return m_Status; }
}

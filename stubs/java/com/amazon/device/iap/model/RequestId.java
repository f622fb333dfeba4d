// Stand-in for the Amazon In-App Purchasing API (a billing service that cannot be had here); it
// answers unpaid, asynchronously on the main thread, and logs what it is handed.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String m_Id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return m_Id;
    }
}

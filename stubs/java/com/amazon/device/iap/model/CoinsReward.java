// Stand-in for the Amazon In-App Purchasing API (a billing service that cannot be had here); it
// answers unpaid, asynchronously on the main thread, and logs what it is handed.
package com.amazon.device.iap.model;

public final class CoinsReward {
    private int m_Amount;

    public int getAmount() {
        return m_Amount;
    }
}

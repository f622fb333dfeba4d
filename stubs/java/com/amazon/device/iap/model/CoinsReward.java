// Stand-in for the Amazon In-App Purchasing API (a billing service that cannot be had here); it
// answers unpaid, asynchronously on the main thread, and logs what it is handed.
package com.amazon.device.iap.model;

public final class CoinsReward {
    private final int m_Amount;

    public CoinsReward(int amount) {
        m_Amount = amount;
    }

    public int getAmount() {
        return m_Amount;
    }
}

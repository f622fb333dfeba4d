// Stand-in for the Amazon In-App Purchasing API (a billing service that cannot be had here); it
// answers unpaid, asynchronously on the main thread, and logs what it is handed.
package com.amazon.device.iap.model;

public final class UserData {
    private final String m_UserId;
    private final String m_Marketplace;

    public UserData(String userId, String marketplace) {
        m_UserId = userId;
        m_Marketplace = marketplace;
    }

    public String getUserId() { return m_UserId; }
    public String getMarketplace() { return m_Marketplace; }
}

// Stand-in for the Adjust SDK (ad attribution, a service that cannot be had here): it logs what it
// is handed.
package com.adjust.sdk;

public class AdjustEvent {
    final String m_EventToken;
    Double m_Revenue;
    String m_Currency;
    String m_OrderId;

    public AdjustEvent(String eventToken) {
        m_EventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        m_Revenue = revenue;
        m_Currency = currency;
    }

    public void setOrderId(String orderId) {
        m_OrderId = orderId;
    }

    @Override
    public String toString() {
        return m_EventToken + " revenue " + m_Revenue + " " + m_Currency + " order " + m_OrderId;
    }
}

// Stand-in for Huawei In-App Purchases (a billing service that cannot be had here); it answers
// unpaid, asynchronously on the main thread, and logs what it is handed.
package com.huawei.hms.iap;

public class IapApiException extends Exception {
    private final int m_StatusCode;

    public IapApiException(int statusCode, String message) {
        super(message);
        m_StatusCode = statusCode;
    }

    public int getStatusCode() {
        return m_StatusCode;
    }
}

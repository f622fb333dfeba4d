// Stand-in for the ONE store In-App Purchase API (a billing service that cannot be had here); it
// answers unpaid, asynchronously on the main thread, and logs what it is handed.
package com.onestore.iap.api;

public enum IapResult {
    RESULT_USER_CANCELED,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE,
    RESULT_ERROR,
    RESULT_ITEM_NOT_OWNED
}

// Stand-in for the Amazon In-App Purchasing API (a billing service that cannot be had here); it
// answers unpaid, asynchronously on the main thread, and logs what it is handed.
package com.amazon.device.iap.model;

/** A request's identity: each request has its own. */
public final class RequestId {
}

// Stand-in for the ONE store In-App Purchase API (a billing service that cannot be had here); it
// answers unpaid, asynchronously on the main thread, and logs what it is handed.
package com.onestore.iap.api;

public class IapEnum {
    public enum ProductType {
        IN_APP("inapp"),
        AUTO("auto"),
        ALL("all");

        private final String m_Type;

        ProductType(String type) {
            m_Type = type;
        }

        public String getType() {
            return m_Type;
        }
    }
}

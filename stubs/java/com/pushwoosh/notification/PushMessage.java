// Stand-in for the Pushwoosh SDK (a push service that cannot be had here): no push arrives; it
// keeps a hardware id per install in the app's preferences and logs what it is handed.
package com.pushwoosh.notification;

import android.os.Bundle;

import org.json.JSONObject;

/** A push as the SDK hands it on: built from the push's Bundle. */
public class PushMessage {
    private final Bundle m_Data;

    public PushMessage(Bundle data) {
        m_Data = data;
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        for (String key : m_Data.keySet()) {
            try {
                json.put(key, JSONObject.wrap(m_Data.get(key)));
            }
            catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}

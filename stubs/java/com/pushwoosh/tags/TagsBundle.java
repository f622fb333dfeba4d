// Stand-in for the Pushwoosh SDK (a push service that cannot be had here): no push arrives; it
// keeps a hardware id per install in the app's preferences and logs what it is handed.
package com.pushwoosh.tags;

import org.json.JSONObject;

public class TagsBundle {
    private final JSONObject m_Tags;

    private TagsBundle(JSONObject tags) {
        m_Tags = tags;
    }

    @Override
    public String toString() {
        return m_Tags.toString();
    }

    public static class Builder {
        private final JSONObject m_Tags = new JSONObject();

        public Builder putAll(JSONObject json) {
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                try {
                    m_Tags.put(key, json.opt(key));
                }
                catch (org.json.JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            return this;
        }

        public TagsBundle build() {
            return new TagsBundle(m_Tags);
        }
    }
}
